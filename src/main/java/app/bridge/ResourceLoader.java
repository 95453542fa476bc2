/*
 * Saves a download off the UI thread and posts the outcome to the UI thread through
 * SaveResultNotifier. Mode 0 decodes a data URL, either base64 or percent-encoded; mode 1 copies a
 * bundled www asset named by the path of a URL. Every failure becomes a null saved name rather
 * than an exception, so the notifier always runs.
 */
package app.bridge;

import android.net.Uri;
import android.util.Base64;

import com.garvora.shell.MainActivity;
import app.shell.ShellUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;

import kotlin.Result;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Decodes a data URL or reads a bundled www asset, saves the bytes and reports
 * the saved result on the UI thread.
 */
public final class ResourceLoader implements Runnable {
    public final int mode;
    public final String source;
    public final MainActivity activity;
    /**
     * In mode 0 this field is the file name and mimeOrName is the mime type; in mode 1 the roles
     * swap, as the two saveFileWithFallback calls show.
     */
    public final String nameOrMime;
    public final String mimeOrName;

    public ResourceLoader(String source, MainActivity activity, String nameOrMime, String mimeOrName) {
        mode = 0;
        this.source = source;
        this.activity = activity;
        this.nameOrMime = nameOrMime;
        this.mimeOrName = mimeOrName;
    }

    public ResourceLoader(String source, String nameOrMime, MainActivity activity, String mimeOrName) {
        mode = 1;
        this.source = source;
        this.nameOrMime = nameOrMime;
        this.activity = activity;
        this.mimeOrName = mimeOrName;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                String saved = null;
                try {
                    byte[] bytes;
                    String beforeComma = StringsKt.substringBefore(source, ',', source);
                    if (StringsKt.endsWith(beforeComma, ";base64", false)) {
                        String encoded = StringsKt.startsWith(source, "data:", false)
                                ? StringsKt.substringAfter(source, ',', source) : source;
                        // Check the size BEFORE any byte reaches memory.
                        if (encoded.length() / 4 * 3 > 50331648) {
                            throw new IllegalArgumentException("File too large (max 48 MB)");
                        }
                        try {
                            bytes = Base64.decode(encoded, Base64.DEFAULT);
                        } catch (OutOfMemoryError oom) {
                            throw new IllegalArgumentException("Not enough memory for this file");
                        }
                    } else {
                        String content = StringsKt.substringAfter(source, ',', source);
                        // Data that is not base64 is percent-decoded, and the resulting text is
                        // stored as bytes.
                        bytes = Uri.decode(content).getBytes(Charsets.UTF_8);
                    }
                    saved = ShellUtils.saveDownload(activity, nameOrMime, mimeOrName, bytes);
                } catch (Throwable ignored) {
                }
                activity.runOnUiThread(new SaveResultNotifier(activity, saved, nameOrMime, 0));
                return;
            default:
                // Only the path of the URL is used; it is percent-decoded before being resolved
                // inside the www folder.
                String path = Uri.parse(source).getPath();
                String decodedPath = Uri.decode(path == null ? "" : path);
                String assetPath = StringsKt.trimStart(decodedPath, '/');
                // An explicit, non-blank mime type wins; otherwise it is guessed from the asset
                // path.
                String resolvedMime = nameOrMime != null && !StringsKt.isBlank(nameOrMime)
                        ? nameOrMime : WebRequestInterceptor.mimeTypeFor(assetPath);
                Object result;
                try {
                    // Reject paths that could leave the www folder.
                    if (StringsKt.contains(assetPath, "..", false)) {
                        throw new FileNotFoundException(assetPath);
                    }
                    try (InputStream input =
                            activity.requestInterceptor.loadAsset("www/".concat(assetPath))) {
                        // A missing asset is handled the same way as a rejected path.
                        if (input == null) {
                            throw new FileNotFoundException(assetPath);
                        }
                        result = ShellUtils.saveDownload(activity, mimeOrName, resolvedMime,
                                WebUtilsKt.readAllBytes(input));
                    }
                } catch (Throwable t) {
                    result = new Result.Failure(t);
                }
                // Failures are held as a wrapped throwable and turned into a null name here, the
                // same outcome as in mode 0.
                String savedName = result instanceof Result.Failure ? null : (String) result;
                activity.runOnUiThread(new SaveResultNotifier(activity, savedName, mimeOrName, 1));
        }
    }

}
