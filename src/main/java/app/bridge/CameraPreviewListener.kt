/*
 * Readiness of the in-app photo camera. A failed open ends the request with the error; an open one
 * gets its controls: the white shutter at the bottom, which takes the picture once (LoadTask with
 * maxDim and quality), and ✕ at the top, which cancels the request.
 */
package app.bridge

import android.view.Gravity
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class CameraPreviewListener(
    val teardown: PhotoRequest,
    val camera: CameraController,
    val front: Boolean,
    val bridge: DeviceBridge,
    val background: FrameLayout,
    val density: Float,
    val topInset: Int,
    val bottomInset: Int,
    val previewRef: Ref.BooleanRef,
    val maxDim: Int,
    val quality: Int,
) : (Boolean, String?) -> Any {

    override fun invoke(ok: Boolean, error: String?): Any {
        if (!ok) {
            teardown.deliverResult(JSONObject().put("ok", false).put("error", error ?: "camera_failed"))
            return Unit
        }
        DeviceBridge.addRoundButton(bridge, background, density, topInset, bottomInset, "", 76, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL) {
            LoadTask(previewRef, camera, maxDim, quality, bridge, teardown).invoke()
        }
        DeviceBridge.addRoundButton(bridge, background, density, topInset, bottomInset, "\u2715", 48, Gravity.TOP or Gravity.START) {
            CancelResponder(1, teardown).invoke()
        }
        return Unit
    }
}
