/*
 * Handles a dialog button press, either by reporting it to the web layer or by answering a pending
 * JavaScript prompt. The constructor's kind picks the action and fixes how first and second are
 * cast. Kinds 0 to 3 expect a WebBridge and a callback id string, and any other kind expects a
 * JsPromptResult and an EditText. A mismatched pair fails with ClassCastException only when the
 * button is clicked.
 */
package app.bridge;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

import com.garvora.shell.MainActivity;

import org.json.JSONObject;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object first;
    public final Object second;

    public DialogClickListener(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        try {
            switch (this.kind) {
                // Kinds 0, 1 and 2 pass their own kind as the button number, so each listener
                // reports a fixed button whatever which holds.
                case 0:
                    WebBridge.sendDialogEvent(0, (WebBridge) this.first, (String) this.second);
                    return;
                case 1:
                    WebBridge.sendDialogEvent(1, (WebBridge) this.first, (String) this.second);
                    return;
                case 2:
                    WebBridge.sendDialogEvent(2, (WebBridge) this.first, (String) this.second);
                    return;
                case 3: {
                    MainActivity mainActivity = ((WebBridge) this.first).activity;
                    // Kind 3 instead reports the platform's which value unchanged as button, next
                    // to the callback id.
                    JSONObject event = new JSONObject().put("id", (String) this.second).put("button", which);
                    mainActivity.postEvent("fhta:dialog", event);
                    return;
                }
                default:
                    ((JsPromptResult) this.first).confirm(((EditText) this.second).getText().toString());
                    return;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions such as JSONException unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
