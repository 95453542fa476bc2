/*
 * Shares three ScanController fields with the controller. cancelled and requestId decide whether a
 * frame is still worth decoding, and running is cleared at the end so the controller can accept
 * another frame.
 */
package app.bridge;

/**
 * Decodes a camera frame off the main thread and delivers the result if the
 * scan request is still current.
 */
public final class ImageRenderTask implements Runnable {
    public final String requestId;
    public final int viewWidth;
    public final int viewHeight;
    public final int rowStride;
    public final byte[] yPlane;
    public final boolean rotationFallback;
    public final ScanController scanner;
    public final com.google.zxing.MultiFormatReader reader;
    public final int width;
    public final int height;

    public ImageRenderTask(ScanController scanner, String requestId, com.google.zxing.MultiFormatReader reader, byte[] yPlane, int width, int height, int rowStride, int viewWidth, int viewHeight, boolean rotationFallback) {
        this.scanner = scanner;
        this.requestId = requestId;
        this.reader = reader;
        this.yPlane = yPlane;
        this.width = width;
        this.height = height;
        this.rowStride = rowStride;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.rotationFallback = rotationFallback;
    }

    @Override
    public final void run() {
        final ScanController scanController = this.scanner;
        String requestId = this.requestId;
        com.google.zxing.Result result = null;
        try {
            // Decoding is skipped when the session was cancelled or when Intrinsics.areEqual rejects its
            // requestId against this task's requestId.
            if (!scanController.cancelled && kotlin.jvm.internal.Intrinsics.areEqual(scanController.requestId, requestId)) {
                result = WebUtilsKt.decodeQrImage(this.reader, this.yPlane, this.width, this.height, this.rowStride, this.viewWidth, this.viewHeight, this.rotationFallback);
            }
            // The check is repeated after decoding because the session can be cancelled or
            // restarted meanwhile. Setting cancelled before posting makes later frames skip
            // decoding, so only one result is delivered.
            if (result != null && !scanController.cancelled && kotlin.jvm.internal.Intrinsics.areEqual(scanController.requestId, requestId)) {
                scanController.cancelled = true;
                scanController.activity.runOnUiThread(new SessionRunnable(scanController, requestId, result, 1));
            }
        } finally {
            // This sits in finally, so a decode that throws still frees the controller for the
            // next frame.
            scanController.running = false;
        }
    }
}
