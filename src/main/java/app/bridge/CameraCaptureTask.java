/*
 * Carries out a deferred camera capture, but only when isTrustedPage returns true for the host
 * activity. If no CameraController is open, it reports not_open for cameraCapture under
 * callbackId. Otherwise it asks the open controller to capture at the requested maxDimension,
 * quality and showUi, and delivers the result through CameraResultHandler. When the page check
 * fails it does nothing.
 */
package app.bridge;

public final class CameraCaptureTask implements kotlin.jvm.functions.Function0 {
    public final DeviceBridge host;
    public final int maxDimension;
    public final int quality;
    public final boolean showUi;
    public final String callbackId;

    public CameraCaptureTask(DeviceBridge deviceBridge, int maxDimension, int quality, boolean showUi, String callbackId) {
        this.host = deviceBridge;
        this.maxDimension = maxDimension;
        this.quality = quality;
        this.showUi = showUi;
        this.callbackId = callbackId;
    }

    @Override
    public final Object invoke() {
        DeviceBridge host = this.host;
        if (WebUtilsKt.isTrustedPage(host.activity)) {
            CameraController cameraController = host.camera;
            String callbackId = this.callbackId;
            if (cameraController == null) {
                host.sendError("cameraCapture", callbackId, "not_open");
            } else {
                cameraController.capture(this.maxDimension, this.quality, this.showUi, new CameraResultHandler(host, callbackId, cameraController, 1));
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
