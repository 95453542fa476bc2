/*
 * Routes one-argument results by mode: ending a scan with an error reason, posting a
 * "fhta:permission" event, answering a WebView geolocation prompt, or granting or denying a
 * WebView permission request. target and extra are cast according to mode, so whoever creates the
 * callback must pass the mode number that matches their types. JSON errors are rethrown unchecked.
 */
package app.bridge;

import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;

import com.garvora.shell.MainActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Handles single-value callbacks for scanning, permissions and geolocation. */
public final class PermissionCallback implements Function1<Object, Object> {
    public final int mode;
    public final Object target;
    public final Serializable extra;

    public PermissionCallback(Object target, Serializable extra, int mode) {
        this.mode = mode;
        this.target = target;
        this.extra = extra;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object invoke(Object value) {
        try {
            switch (mode) {
                case 0:
                    ScanController controller = (ScanController) target;
                    String requestId = (String) extra;
                    String reason = (String) value;
                    // The scan is stopped only if the controller is still on the same request, so
                    // a late reason from an earlier scan is ignored.
                    if (Objects.equals(controller.requestId, requestId)) {
                        JSONObject result = new JSONObject().put("ok", false).put("error", reason);
                        controller.stopScan(result);
                    }
                    return Unit.INSTANCE;
                case 1:
                    WebBridge bridge = (WebBridge) target;
                    String permission = (String) extra;
                    boolean granted = (Boolean) value;
                    MainActivity activity = bridge.activity;
                    JSONObject event = new JSONObject().put("name", permission).put("granted", granted);
                    activity.postEvent("fhta:permission", event);
                    break;
                case 2:
                    ((GeolocationPermissions.Callback) target).invoke(
                            (String) extra, (Boolean) value, false);
                    break;
                default:
                    PermissionRequest permissionRequest = (PermissionRequest) target;
                    ArrayList<String> missing = (ArrayList<String>) extra;
                    // The grant list comes from extra; true grants exactly those resources, and
                    // false denies the whole request.
                    if ((Boolean) value) {
                        permissionRequest.grant(missing.toArray(new String[0]));
                    } else {
                        permissionRequest.deny();
                    }
                    return Unit.INSTANCE;
            }
            return Unit.INSTANCE;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /** Rethrows a checked exception without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
