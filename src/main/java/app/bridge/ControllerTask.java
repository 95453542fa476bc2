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
        try {
            switch (this.mode) {
                case 0:
                    bridge = this.controller;
                    if (WebUtilsKt.isTrustedPage(bridge.activity)) {
                        bridge.removeLocationListener(false);
                    }
                    return Unit.INSTANCE;
                case 1:
                    bridge = this.controller;
                    // Cancelling is skipped when no scan request is pending, so no stray cancelled
                    // result is sent.
                    if (WebUtilsKt.isTrustedPage(bridge.activity) && bridge.getScanController().requestId != null) {
                        ScanController scanController = bridge.getScanController();
                        JSONObject cancelled = new JSONObject().put("ok", false).put("error", "cancelled");
                        Intrinsics.checkNotNullExpressionValue(cancelled, "put(...)");
                        // The pending scan ends with a result of ok false and error cancelled.
                        scanController.stopScan(cancelled);
                    }
                    return Unit.INSTANCE;
                case 2:
                    bridge = this.controller;
                    if (WebUtilsKt.isTrustedPage(bridge.activity)) {
                        bridge.getNfcController().cancelWithError("stopped");
                    }
                    return Unit.INSTANCE;
                case 3:
                    return new ScanController(this.controller.activity);
                case 4:
                    return new NfcBridge(this.controller.activity);
                case 5:
                    // Mode 5 runs without the activity check and does nothing when no orientation
                    // listener is set.
                    OrientationWatcher watcher = this.controller.orientationWatcher;
                    if (watcher != null) {
                        watcher.stop();
                    }
                    return Unit.INSTANCE;
                default:
                    bridge = this.controller;
                    // The preview is closed first and both stop flags are reset afterwards,
                    // leaving the bridge ready for a new preview.
                    bridge.closeCameraPreview(false);
                    bridge.stopped = false;
                    bridge.previewStopping = false;
                    return Unit.INSTANCE;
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
