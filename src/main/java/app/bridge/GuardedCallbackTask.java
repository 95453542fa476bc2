/*
 * Delivers a success flag and message to an s0.p_2 callback at most once across all tasks sharing
 * one t0.e_2 guard.
 */
package app.bridge;

/** Completes an operation once, and only while its token is still the controller's current one. */
public final class GuardedCallbackTask implements Runnable {
    public final t0.e_2 guard;
    public final int token;
    public final WebController controller;
    public final s0.p_2 callback;
    public final boolean success;
    public final String message;

    public GuardedCallbackTask(t0.e_2 guard, int token, WebController controller, s0.p_2 callback, boolean success, String message) {
        this.guard = guard;
        this.token = token;
        this.controller = controller;
        this.callback = callback;
        this.success = success;
        this.message = message;
    }

    @Override
    public final void run() {
        t0.e_2 valueHandler = this.guard;
        int operationToken = this.token;
        WebController controller = this.controller;
        s0.p_2 callback = this.callback;
        boolean success = this.success;
        String message = this.message;
        // A stale token, e.g. 3 after the controller moved to 4, drops the result without setting
        // the guard, so a current task may still report.
        if (!valueHandler.a && operationToken == controller.operationToken) {
            // Set before the callback so any later task with this guard is ignored.
            valueHandler.a = true;
            callback.a(success, message);
        }
    }
}
