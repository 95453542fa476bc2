/*
 * Delivers a success flag and message to a Function2 callback at most once across all tasks sharing
 * one Ref.BooleanRef guard.
 */
package app.bridge;

/** Completes an operation once, and only while its token is still the controller's current one. */
public final class GuardedCallbackTask implements Runnable {
    public final kotlin.jvm.internal.Ref.BooleanRef guard;
    public final int token;
    public final CameraController controller;
    public final kotlin.jvm.functions.Function2 callback;
    public final boolean success;
    public final String message;

    public GuardedCallbackTask(kotlin.jvm.internal.Ref.BooleanRef guard, int token, CameraController controller, kotlin.jvm.functions.Function2 callback, boolean success, String message) {
        this.guard = guard;
        this.token = token;
        this.controller = controller;
        this.callback = callback;
        this.success = success;
        this.message = message;
    }

    @Override
    public final void run() {
        kotlin.jvm.internal.Ref.BooleanRef guard = this.guard;
        int token = this.token;
        CameraController controller = this.controller;
        kotlin.jvm.functions.Function2 callback = this.callback;
        boolean success = this.success;
        String message = this.message;
        // A stale token, e.g. 3 after the controller moved to 4, drops the result without setting
        // the guard, so a current task may still report.
        if (!guard.element && token == controller.generation) {
            // Set before the callback so any later task with this guard is ignored.
            guard.element = true;
            callback.invoke(success, message);
        }
    }
}
