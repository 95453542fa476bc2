/*
 * Reports a dialog dismissed by cancel to the web layer, with -1 in place of a button index. Kind
 * 0 goes through WebBridge.sendDialogEvent. Any other kind posts an "fhta:dialog" event with the
 * same id and button shape that DialogClickListener kind 3 uses.
 */
package app.bridge;

import android.content.DialogInterface;

import com.garvora.shell.MainActivity;

import org.json.JSONObject;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final String callbackId;
    public final WebBridge target;

    public DialogCancelListener(int kind, WebBridge webBridge, String callbackId) {
        this.kind = kind;
        this.target = webBridge;
        this.callbackId = callbackId;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        try {
            switch (this.kind) {
                case 0:
                    WebBridge.sendDialogEvent(-1, this.target, this.callbackId);
                    return;
                default:
                    MainActivity mainActivity = this.target.activity;
                    // JSONObject.put declares the checked JSONException, which the catch below
                    // rethrows through sneakyThrow without wrapping it.
                    JSONObject event = new JSONObject().put("id", this.callbackId).put("button", -1);
                    mainActivity.postEvent("fhta:dialog", event);
                    return;
            }
        } catch (Throwable thrown) {
            // sneakyThrow itself always throws; the throw keyword here only tells the compiler the
            // method ends.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions such as JSONException unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
