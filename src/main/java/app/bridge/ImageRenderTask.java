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
    public final String expectedUrl;
    public final int targetHeight;
    public final int quality;
    public final int targetWidth;
    public final byte[] data;
    public final boolean keepAspect;
    public final ScanController session;
    public final com.google.zxing.MultiFormatReader request;
    public final int sourceWidth;
    public final int sourceHeight;

    public ImageRenderTask(ScanController session, String expectedUrl, com.google.zxing.MultiFormatReader request, byte[] data, int sourceWidth, int sourceHeight, int targetWidth, int targetHeight, int quality, boolean keepAspect) {
        this.session = session;
        this.expectedUrl = expectedUrl;
        this.request = request;
        this.data = data;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.quality = quality;
        this.keepAspect = keepAspect;
    }

    @Override
    public final void run() {
        final ScanController scanController = this.session;
        String str = this.expectedUrl;
        com.google.zxing.Result decodeQrImage = null;
        try {
            // Decoding is skipped when the session was cancelled or when t0.c_2.a rejects its
            // requestId against expectedUrl.
            if (!scanController.cancelled && kotlin.jvm.internal.Intrinsics.areEqual(scanController.requestId, str)) {
                decodeQrImage = WebUtilsKt.decodeQrImage(this.request, this.data, this.sourceWidth, this.sourceHeight, this.targetWidth, this.targetHeight, this.quality, this.keepAspect);
            }
            // The check is repeated after decoding because the session can be cancelled or
            // restarted meanwhile. Setting cancelled before posting makes later frames skip
            // decoding, so only one result is delivered.
            if (decodeQrImage != null && !scanController.cancelled && kotlin.jvm.internal.Intrinsics.areEqual(scanController.requestId, str)) {
                scanController.cancelled = true;
                scanController.activity.runOnUiThread(new SessionRunnable(scanController, str, decodeQrImage, 1));
            }
        } finally {
            // This sits in finally, so a decode that throws still frees the controller for the
            // next frame.
            scanController.running = false;
        }
    }
}
