/*
 * Defers delivery of a boolean to a ResultCallback2: run boxes the stored value and passes it to
 * apply, so any Runnable-based scheduler can deliver it.
 */
package app.bridge;

public final class BooleanCallbackRunnable implements Runnable {
    public final ResultCallback2 callback;
    public final boolean value;

    public BooleanCallbackRunnable(ResultCallback2 resultCallback2, boolean value) {
        this.callback = resultCallback2;
        this.value = value;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.callback.invoke(Boolean.valueOf(this.value));
    }
}
