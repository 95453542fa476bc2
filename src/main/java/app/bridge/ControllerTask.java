/*
 * Dispatches several unrelated operations on a Bridge through one Function0 implementation, selected
 * by mode. Modes 3 and 4 return a freshly built controller instead of Unit.INSTANCE, so their caller
 * must use the returned object; the other modes act on the bridge and return Unit.INSTANCE.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

/** Small actions on the bridge controller; [mode] selects which one runs. */
public final class ControllerTask implements Function0<Object> {
    public final int mode;
    public final DeviceBridge controller;

    public ControllerTask(DeviceBridge controller, int mode) {
        this.mode = mode;
        this.controller = controller;
    }

    @Override
    public Object invoke() {
        DeviceBridge bridge;
        Unit unit;
        try {
            switch (this.mode) {
                case 0:
                    bridge = this.controller;
                    if (WebUtilsKt.isErrorPage(bridge.activity)) {
                        bridge.removeLocationListener(false);
                    }
                    unit = Unit.INSTANCE;
                    return unit;
                case 1:
                    bridge = this.controller;
                    // Cancelling is skipped when no scan request is pending, so no stray cancelled
                    // result is sent.
                    if (WebUtilsKt.isErrorPage(bridge.activity) && bridge.getCaptureController().requestId != null) {
                        ScanController captureController = bridge.getCaptureController();
                        JSONObject cancelled = new JSONObject().put("ok", false).put("error", "cancelled");
                        Intrinsics.checkNotNullExpressionValue(cancelled, "put(...)");
                        // The pending scan ends with a result of ok false and error cancelled.
                        captureController.stopScan(cancelled);
                    }
                    unit = Unit.INSTANCE;
                    return unit;
                case 2:
                    bridge = this.controller;
                    if (WebUtilsKt.isErrorPage(bridge.activity)) {
                        bridge.getNfcController().cancelWithError("stopped");
                    }
                    unit = Unit.INSTANCE;
                    return unit;
                case 3:
                    ScanController scanController = new ScanController(this.controller.activity);
                    return scanController;
                case 4:
                    NfcBridge nfcBridge = new NfcBridge(this.controller.activity);
                    return nfcBridge;
                case 5:
                    // Mode 5 runs without the activity check and does nothing when no orientation
                    // listener is set.
                    OrientationWatcher watcher = this.controller.orientationWatcher;
                    if (watcher != null) {
                        watcher.stop();
                    }
                    unit = Unit.INSTANCE;
                    return unit;
                default:
                    bridge = this.controller;
                    // The preview is closed first and both stop flags are reset afterwards,
                    // leaving the bridge ready for a new preview.
                    bridge.closeCameraPreview(false);
                    bridge.stopped = false;
                    bridge.previewStopping = false;
                    unit = Unit.INSTANCE;
                    return unit;
            }
        } catch (JSONException e) {
            // JSON put failures surface as the same JSONException, even though invoke() does not
            // declare it.
            throw sneakyThrow(e);
        }
    }

    /** Rethrows a checked exception unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
