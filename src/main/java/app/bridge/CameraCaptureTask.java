/*
 * Carries out a deferred camera capture, but only when isErrorPage returns true for the host
 * activity. If no CameraController is open, it reports not_open for cameraCapture under
 * callbackId. Otherwise it asks the open controller to capture at the requested width, height and
 * facing, and delivers the result through CameraResultHandler. When the page check fails it does
 * nothing.
 */
package app.bridge;

public final class CameraCaptureTask implements kotlin.jvm.functions.Function0 {
    public final DeviceBridge host;
    public final int width;
    public final int height;
    public final boolean front;
    public final String callbackId;

    public CameraCaptureTask(DeviceBridge deviceBridge, int width, int height, boolean front, String callbackId) {
        this.host = deviceBridge;
        this.width = width;
        this.height = height;
        this.front = front;
        this.callbackId = callbackId;
    }

    @Override
    public final Object invoke() {
        DeviceBridge host = this.host;
        if (WebUtilsKt.isErrorPage(host.activity)) {
            CameraController cameraController = host.camera;
            String callbackId = this.callbackId;
            if (cameraController == null) {
                host.sendError("cameraCapture", callbackId, "not_open");
            } else {
                cameraController.capture(this.width, this.height, this.front, new CameraResultHandler(host, callbackId, cameraController, 1));
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
