/*
 * Dispatches several unrelated operations on a Bridge through one s0.a_2 implementation, selected
 * by mode. Modes 3 and 4 return a freshly built controller instead of l0.e_2.c, so their caller
 * must use the returned object; the other modes act on the bridge and return l0.e_2.c.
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
        DeviceBridge c;
        Unit unit;
        try {
            switch (this.mode) {
                case 0:
                    c = this.controller;
                    if (WebUtilsKt.isErrorPage(c.activity)) {
                        c.removeLocationListener(false);
                    }
                    unit = Unit.INSTANCE;
                    return unit;
                case 1:
                    c = this.controller;
                    // Cancelling is skipped when no scan request is pending, so no stray cancelled
                    // result is sent.
                    if (WebUtilsKt.isErrorPage(c.activity) && c.getCaptureController().requestId != null) {
                        ScanController captureController = c.getCaptureController();
                        JSONObject cancelled = new JSONObject().put("ok", false).put("error", "cancelled");
                        Intrinsics.checkNotNullExpressionValue(cancelled, "put(...)");
                        // The pending scan ends with a result of ok false and error cancelled.
                        captureController.stopScan(cancelled);
                    }
                    unit = Unit.INSTANCE;
                    return unit;
                case 2:
                    c = this.controller;
                    if (WebUtilsKt.isErrorPage(c.activity)) {
                        c.getNfcController().cancelWithError("stopped");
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
                    OrientationWatcher cancelResponder = this.controller.orientationWatcher;
                    if (cancelResponder != null) {
                        cancelResponder.stop();
                    }
                    unit = Unit.INSTANCE;
                    return unit;
                default:
                    c = this.controller;
                    // The preview is closed first and both stop flags are reset afterwards,
                    // leaving the bridge ready for a new preview.
                    c.closeCameraPreview(false);
                    c.stopped = false;
                    c.previewStopping = false;
                    unit = Unit.INSTANCE;
                    return unit;
            }
        } catch (JSONException e) {
            // JSON put failures surface as the same JSONException, even though a() does not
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
