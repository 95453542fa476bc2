/*
 * Packages one encodeImage call as a Runnable, capturing the buffer slice and the format flag at
 * construction so the later run uses exactly those values.
 */
package app.bridge;

/** Runs the encoding, reports the result or the error's class name to the callback, then clears the encoder's busy flag. */
public final class EncodeTask implements Runnable {
    public final kotlin.jvm.functions.Function2 callback;
    public final CameraController encoder;
    public final byte[] data;
    public final int offset;
    public final int length;
    public final boolean jpeg;

    public EncodeTask(
        kotlin.jvm.functions.Function2 callback,
        CameraController encoder,
        byte[] data,
        int offset,
        int length,
        boolean jpeg
    ) {
        this.callback = callback;
        this.encoder = encoder;
        this.data = data;
        this.offset = offset;
        this.length = length;
        this.jpeg = jpeg;
    }

    @Override
    public void run() {
        kotlin.jvm.functions.Function2 callback = this.callback;
        CameraController encoder = this.encoder;
        try {
            String url = encoder.encodeImage(this.data, this.offset, this.length, this.jpeg);
            // On success the error slot is null, so the callback can tell the two outcomes apart
            // by which argument is set.
            callback.invoke(url, null);
        } catch (Throwable t) {
            String error = t.getClass().getSimpleName();
            callback.invoke(null, error);
        } finally {
            // Cleared in finally so that a thrown error still leaves the encoder free for the next
            // request; without it, encoding would stay true after a failure.
            encoder.encoding = false;
        }
    }
}
