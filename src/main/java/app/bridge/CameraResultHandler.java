/*
 * Two-argument completion callback for camera work, with mode choosing what it handles. Mode 0
 * reports whether the preview opened, mode 1 reports a captured frame, and other modes hand a
 * frame to a PhotoRequest on the UI thread. Results go out through DeviceBridge.sendEvent or
 * sendError with the call id, and any exception, including checked ones, is rethrown unchanged.
 */
package app.bridge;

import org.json.JSONObject;

public final class CameraResultHandler implements kotlin.jvm.functions.Function2 {
    public final int mode;

    public final DeviceBridge bridge;
    /**
     * A String call id in modes 0 and 1, and a PhotoRequest in the other modes.
     */
    public final Object callId;
    public final CameraController camera;

    public CameraResultHandler(DeviceBridge deviceBridge, Object callId, CameraController cameraController, int mode) {
        this.mode = mode;
        this.bridge = deviceBridge;
        this.callId = callId;
        this.camera = cameraController;
    }

    @Override
    public final Object invoke(Object outcome, Object message) {
        try {
            switch (this.mode) {
                case 0: {
                    String id = (String) this.callId;
                    boolean opened = ((Boolean) outcome).booleanValue();
                    String error = (String) message;
                    DeviceBridge deviceBridge = this.bridge;
                    // The reported facing is read from camera.frontFacing at the moment of the
                    // callback.
                    if (opened) {
                        JSONObject result = new JSONObject().put("ok", true).put("facing", this.camera.frontFacing ? "front" : "back");
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(result, "put(...)");
                        deviceBridge.sendEvent("cameraPreview", id, result);
                    } else {
                        // A failed open closes the preview first and then sends the error, using
                        // camera_failed when no error text was given.
                        deviceBridge.closeCameraPreview(false);
                        deviceBridge.sendError("cameraPreview", id, error == null ? "camera_failed" : error);
                    }
                    return kotlin.Unit.INSTANCE;
                }
                case 1: {
                    String id = (String) this.callId;
                    CapturedFrame capturedFrame = (CapturedFrame) outcome;
                    String error = (String) message;
                    DeviceBridge deviceBridge = this.bridge;
                    // A non-null frame means success and message is ignored. A null frame sends message
                    // as the error, or capture_failed when message is null too.
                    if (capturedFrame != null) {
                        JSONObject result = new JSONObject().put("ok", true).put("dataUrl", capturedFrame.dataUrl).put("width", capturedFrame.width).put("height", capturedFrame.height).put("facing", this.camera.frontFacing ? "front" : "back");
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(result, "put(...)");
                        deviceBridge.sendEvent("cameraCapture", id, result);
                    } else {
                        deviceBridge.sendError("cameraCapture", id, error == null ? "capture_failed" : error);
                    }
                    return kotlin.Unit.INSTANCE;
                }
                default:
                    // The scan result is not handled here. It is passed to BridgeTask, together
                    // with the frame, camera and error text, and run on the activity's UI thread.
                    this.bridge.activity.runOnUiThread(new BridgeTask((PhotoRequest) this.callId, (CapturedFrame) outcome, this.camera, (String) message));
                    return kotlin.Unit.INSTANCE;
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
