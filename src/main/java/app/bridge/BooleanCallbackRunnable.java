/*
 * Defers delivery of a boolean to a PermissionContinuation: run boxes the stored value and passes it to
 * invoke, so any Runnable-based scheduler can deliver it.
 */
package app.bridge;

public final class BooleanCallbackRunnable implements Runnable {
    public final PermissionContinuation callback;
    public final boolean value;

    public BooleanCallbackRunnable(PermissionContinuation callback, boolean value) {
        this.callback = callback;
        this.value = value;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.callback.invoke(Boolean.valueOf(this.value));
    }
}
