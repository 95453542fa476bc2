/*
 * Builds the bytes to write, either by decoding base64 under a size limit or by encoding the text.
 * It writes them through the activity's ContentResolver. It then reports a "fileWritten" event
 * through the DeviceBridge or, for any throwable, an error carrying its message.
 */
package app.bridge;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import android.net.Uri;
import android.util.Base64;

import app.shell.ShellUtils;

import java.io.OutputStream;

import org.json.JSONObject;

/**
 * Writes text or base64 content to a content URI off the main thread.
 */
public final class FileWriteTask implements Runnable {
    public final Uri uri;
    public final boolean isBase64;
    public final String content;
    public final DeviceBridge owner;
    public final String callbackId;

    public FileWriteTask(boolean isBase64, String content, DeviceBridge owner, Uri uri, String callbackId) {
        this.isBase64 = isBase64;
        this.content = content;
        this.owner = owner;
        this.uri = uri;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {
        try {
            byte[] bytes;
            if (this.isBase64) {
                String content = this.content;
                if (StringsKt.startsWith(content, "data:", false)) {
                    content = StringsKt.substringAfter(content, ',', content);
                }
                // The decoded size is estimated as length / 4 * 3 and capped at 50331648 bytes.
                // For example, 67108864 characters give exactly the cap and pass, while 67108868
                // give 50331651 and are rejected before decoding.
                if ((content.length() / 4) * 3 > 50331648) {
                    throw new IllegalArgumentException("File too large (max 48 MB)");
                }
                try {
                    // Flag 0 is Base64.DEFAULT. Malformed input throws IllegalArgumentException,
                    // which is reported the same way as the size error.
                    bytes = Base64.decode(content, Base64.DEFAULT);
                } catch (OutOfMemoryError e) {
                    throw new IllegalArgumentException("Not enough memory for this file");
                }
            } else {
                bytes = this.content.getBytes(Charsets.UTF_8);
            }
            OutputStream stream = this.owner.activity.getContentResolver().openOutputStream(this.uri);
            if (stream == null) {
                // A null stream becomes a NullPointerException, which is reported by its class
                // name because it has no message.
                throw new NullPointerException();
            }
            try {
                stream.write(bytes);
            } catch (Throwable thrown) {
                try {
                    throw thrown;
                } finally {
                    // After a failed write, the stream goes to ShellUtils.closeFinally together
                    // with thrown, and then thrown propagates to the outer handler.
                    ShellUtils.closeFinally(stream, thrown);
                }
            }
            stream.close();
            JSONObject payload = new JSONObject().put("ok", true).put("uri", this.uri.toString()).put("bytes", bytes.length);
            this.owner.sendEvent("fileWritten", this.callbackId, payload);
        } catch (Throwable error) {
            String message = error.getMessage();
            if (message == null) {
                message = error.getClass().getSimpleName();
            }
            this.owner.sendError("fileWritten", this.callbackId, message);
        }
    }
}
