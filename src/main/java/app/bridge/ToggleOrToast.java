/*
 * One class serves three callbacks, and what owner and payload hold depends on the entry point.
 * invoke() reads kind and either flips a torch flag on a scan or shows an error toast. onComplete() ignores kind
 * and posts a review event to the page.
 */
package app.bridge;

import android.widget.Toast;

import com.garvora.shell.MainActivity;

import org.json.JSONObject;

/**
 * Torch toggle, error toast and review-completion handlers.
 */
public final class ToggleOrToast implements kotlin.jvm.functions.Function0, com.google.android.gms.tasks.OnCompleteListener<Void> {
    public final Object payload;
    public final int kind;
    public final Object owner;

    public ToggleOrToast(Object owner, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 0:
                kotlin.jvm.internal.Ref.BooleanRef torchState = (kotlin.jvm.internal.Ref.BooleanRef) this.owner;
                ScanController scanController = (ScanController) this.payload;
                // The owner's flag element is flipped and the new value drives the torch. With no camera
                // open the flag still changes, so the next toggle applies the opposite state.
                boolean torchOn = torchState.element ^= true;
                CameraController cameraController = scanController.camera;
                if (cameraController != null) {
                    cameraController.setTorch(torchOn);
                }
                return kotlin.Unit.INSTANCE;
            default:
                WebBridge webBridge = (WebBridge) this.owner;
                Throwable error = (Throwable) this.payload;
                MainActivity mainActivity = webBridge.activity;
                String message = error.getMessage();
                // A throwable without a message falls back to "File too large". Duration 1 is
                // Toast.LENGTH_LONG.
                if (message == null) {
                    message = "File too large";
                }
                Toast.makeText(mainActivity, message, Toast.LENGTH_LONG).show();
                return kotlin.Unit.INSTANCE;
        }
    }

    @Override
    public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
        try {
            MainActivity activity = (MainActivity) this.owner;
            String id = (String) this.payload;
            // Here owner must be the MainActivity and payload the review id. JSONObject.put
            // declares a checked JSONException, which is passed on unchanged through rethrow.
            JSONObject event = new JSONObject().put("id", id).put("ok", true).put("shown", true);
            activity.postEvent("fhta:review", event);
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
