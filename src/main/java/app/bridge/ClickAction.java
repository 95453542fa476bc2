/*
 * Adapts a stored s0.a_2 action to a View click.
 */
package app.bridge;

import android.view.View;

/**
 * Click listener that runs a stored action.
 */
public final class ClickAction implements View.OnClickListener {
    public final s0.a_2 action;
    public final int kind;

    public ClickAction(s0.a_2 action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        // Every kind, including unknown values, runs the same action, so kind does not change what
        // a click does. The action's return value is dropped.
        switch (this.kind) {
            case 0:
                this.action.a();
                return;
            case 1:
                this.action.a();
                return;
            default:
                this.action.a();
                return;
        }
    }
}
