/*
 * Adapts a stored Function0 action to a View click.
 */
package app.bridge;

import android.view.View;

import kotlin.jvm.functions.Function0;

/**
 * Click listener that runs a stored action.
 */
public final class ClickAction implements View.OnClickListener {
    public final Function0 action;
    public final int kind;

    public ClickAction(Function0 action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        // Every kind, including unknown values, runs the same action, so kind does not change what
        // a click does. The action's return value is dropped.
        switch (this.kind) {
            case 0:
                this.action.invoke();
                return;
            case 1:
                this.action.invoke();
                return;
            default:
                this.action.invoke();
                return;
        }
    }
}
