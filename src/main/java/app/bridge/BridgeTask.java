/*
 * Runs one of four background jobs, picked by mode: saving a data-URL image to the shared gallery
 * (0), turning a captured frame into a scan result (1), proxying an HTTP request for the page (2),
 * or asking for Android permissions on behalf of a WebView request (3 and any other value). Each
 * constructor puts its arguments into different payload slots, and run() casts them back by mode,
 * so the type in a slot depends on which constructor built the task. JSON errors leave run() as
 * unchecked exceptions, while other failures in modes 0 and 2 become error replies.
 */
package app.bridge;

import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;

import com.garvora.shell.MainActivity;
import app.shell.ShellUtils;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.text.StringsKt;
import kotlin.io.FilesKt;

/**
 * Background task whose work is chosen by the mode given to the constructor.
 */
public final class BridgeTask implements Runnable {
    /**
     * Chooses the branch in run(); the first two constructors fix it at 3 and 1, and only the
     * five-argument constructor lets the caller pick it.
     */
    public final int mode;
    public final Object payload1;
    public final Object payload2;
    public final Object payload3;
    public final Object payload4;

    /**
     * Permission job: missing holds the Android permissions to ask for, and grant holds the
     * WebView resources that are granted if the user agrees.
     */
    public BridgeTask(MainActivity activity, ArrayList<String> missing,
                      PermissionRequest request, ArrayList<String> grant) {
        mode = 3;
        this.payload1 = activity;
        this.payload2 = missing;
        this.payload3 = request;
        this.payload4 = grant;
    }

    /**
     * Scan-result job; frame is null on failure, and then error (or "capture_failed") is reported
     * and camera is never read.
     */
    public BridgeTask(PhotoRequest owner, CapturedFrame frame, CameraController camera, String error) {
        mode = 1;
        this.payload2 = owner;
        this.payload3 = frame;
        this.payload4 = camera;
        this.payload1 = error;
    }

    /**
     * The slots here are source in payload1, extra in payload2, requestId in payload3 and owner in
     * payload4; owner must be a DeviceBridge for mode 0 and a WebBridge for mode 2.
     */
    public BridgeTask(String source, String extra, Object owner, String requestId, int mode) {
        this.mode = mode;
        this.payload1 = source;
        this.payload2 = extra;
        this.payload4 = owner;
        this.payload3 = requestId;
    }

    @SuppressWarnings("unchecked")
    @Override public void run() {
        try {
            switch (mode) {
                case 0:
                    final String dataUrl = (String) payload1;
                    final String proposedName = (String) payload2;
                    final DeviceBridge owner = (DeviceBridge) payload4;
                    final MainActivity activity = owner.activity;
                    final String requestId = (String) payload3;
                    Uri savedUri = null;
                    try {
                        byte[] bytes = ShellUtils.decodeBase64Data(dataUrl);
                        // The image is labelled PNG when either check on the data URL or on the
                        // proposed name passes, otherwise JPEG; the same mime is also handed to
                        // sanitizeFileName.
                        String mime = StringsKt.startsWith(dataUrl, "data:image/png", false) || StringsKt.endsWith(proposedName, ".png", true)
                                ? "image/png" : "image/jpeg";
                        // An empty proposed name is replaced by "image_" followed by the current
                        // time in milliseconds.
                        String name = ShellUtils.sanitizeFileName(StringsKt.isBlank(proposedName)
                                ? "image_" + System.currentTimeMillis() : proposedName, mime);
                        // Before API 29 the file is written directly into the public Pictures
                        // folder; from API 29 on it goes through MediaStore instead.
                        if (Build.VERSION.SDK_INT < 29) {
                            File directory = Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES);
                            //noinspection ResultOfMethodCallIgnored
                            directory.mkdirs();
                            File file = new File(directory, name);
                            FilesKt.writeBytes(file, bytes);
                            // Without this scan the new file would not show up in gallery apps
                            // until the media index is next rebuilt.
                            MediaScannerConnection.scanFile(activity, new String[]{file.getPath()},
                                    new String[]{mime}, null);
                            savedUri = Uri.fromFile(file);
                        } else {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                            // Files are placed in Pictures/<app label>, with every character other
                            // than letters, digits, space, underscore and hyphen removed, so a
                            // label of "My App!" gives Pictures/My App.
                            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                                    Environment.DIRECTORY_PICTURES + "/"
                                            + Pattern.compile("[^A-Za-z0-9 _-]").matcher(activity.getAppLabel()).replaceAll(""));
                            // IS_PENDING=1 hides the row from other apps while the bytes are
                            // written; setting it back to 0 after the write makes the image
                            // visible.
                            values.put(MediaStore.Images.Media.IS_PENDING, 1);
                            savedUri = activity.getContentResolver().insert(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            // insert returns null when the provider refuses the row; throwing here
                            // sends that case into the gallery error reply.
                            if (savedUri == null) throw new IllegalStateException("cannot create");
                            try (OutputStream stream = activity.getContentResolver().openOutputStream(savedUri)) {
                                if (stream == null) throw new NullPointerException();
                                stream.write(bytes);
                            }
                            values.clear();
                            values.put(MediaStore.Images.Media.IS_PENDING, 0);
                            activity.getContentResolver().update(savedUri, values, null, null);
                        }
                        JSONObject result = new JSONObject().put("ok", true).put("uri", savedUri.toString());
                        owner.sendEvent("gallery", requestId, result);
                    } catch (Throwable t) {
                        String message = t.getMessage();
                        // The error text is the exception message or, when there is none, the
                        // class simple name, for example NullPointerException.
                        owner.sendError("gallery", requestId, message != null ? message : t.getClass().getSimpleName());
                    }
                    return;
                case 1:
                    final PhotoRequest photoRequest = (PhotoRequest) payload2;
                    final CapturedFrame frame = (CapturedFrame) payload3;
                    final CameraController camera = (CameraController) payload4;
                    final String error = (String) payload1;
                    JSONObject result;
                    if (frame != null) {
                        result = new JSONObject().put("ok", true).put("dataUrl", frame.dataUrl)
                                .put("width", frame.width).put("height", frame.height)
                                .put("facing", camera.frontFacing ? "front" : "back");
                    } else {
                        result = new JSONObject().put("ok", false)
                                .put("error", error == null ? "capture_failed" : error);
                    }
                    photoRequest.deliverResult(result);
                    return;
                case 2:
                    final String url = (String) payload1;
                    final String options = (String) payload2;
                    final MainActivity bridgeActivity = ((WebBridge) payload4).activity;
                    JSONObject response;
                    try {
                        // The private-proxy flag is read from the app config JSON and is false
                        // when the key is absent.
                        boolean httpProxyPrivate = bridgeActivity.getConfig().json
                                .optBoolean("httpProxyPrivate", false);
                        // The request id is attached so the page can match this reply to its call.
                        response = HttpProxy.fetchJson(url, options, httpProxyPrivate).put("id", payload3);
                    } catch (Exception e) {
                        // Every failure still answers the page: ok false, status 0, and error set
                        // to "ClassName: message", with an empty message part when the exception
                        // has none.
                        response = new JSONObject().put("id", payload3).put("ok", false).put("status", 0)
                                .put("error", e.getClass().getSimpleName() + ": "
                                        + (e.getMessage() != null ? e.getMessage() : ""));
                    }
                    bridgeActivity.postEvent("fhta:http", response);
                    return;
                default:
                    MainActivity permissionActivity = (MainActivity) payload1;
                    ArrayList<String> missing = (ArrayList<String>) payload2;
                    PermissionRequest permissionRequest = (PermissionRequest) payload3;
                    ArrayList<String> resources = (ArrayList<String>) payload4;
                    // Callback mode 3 grants the stored resource list to the WebView request when
                    // the user agrees and denies the request otherwise.
                    permissionActivity.askPermissions(missing.toArray(new String[0]), false,
                            new PermissionCallback(permissionRequest, resources, 3));
            }
        } catch (JSONException e) {
            // Rethrowing this way keeps the JSONException type without declaring it on run().
            throw sneakyThrow(e);
        }
    }

    /** Rethrows a checked exception without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
