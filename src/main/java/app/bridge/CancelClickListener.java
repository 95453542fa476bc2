/*
 * Chooses by kind how the object held in target is told that the dialog was dismissed.
 */
package app.bridge;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

/**
 * Dialog button cancel click handlers.
 */
public final class CancelClickListener implements DialogInterface.OnClickListener {
    public final Object target;
    public final int kind;

    public CancelClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Kind 0 expects target to be a ResultCallback and reports false with "cancelled". Every
        // other kind expects a JsPromptResult, and a mismatched target throws ClassCastException.
        switch (this.kind) {
            case 0:
                ((ResultCallback) this.target).invoke(false, "cancelled");
                return;
            default:
                ((JsPromptResult) this.target).cancel();
                return;
        }
    }
}
