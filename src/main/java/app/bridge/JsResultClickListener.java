/*
 * Answers a WebView JavaScript dialog when one of its buttons is clicked. Kinds 0 and 1 confirm
 * the JsResult and every other kind cancels it, so the page's pending alert or confirm call gets
 * its answer.
 */
package app.bridge;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsResultClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final JsResult result;

    public JsResultClickListener(JsResult jsResult, int kind) {
        this.kind = kind;
        this.result = jsResult;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0:
                this.result.confirm();
                return;
            case 1:
                this.result.confirm();
                return;
            default:
                this.result.cancel();
                return;
        }
    }
}
