/*
 * Where a camera preview is layered: over the page (overlay) or in a background layer under the
 * page's views. applyLayout reopens the controller's camera preview in the chosen place with the
 * given rectangle (0 sizes fill) and hands readiness to listener. mask is kept for the callers'
 * form and not read.
 */
package app.bridge

import android.view.ViewGroup
import android.widget.FrameLayout

class LayerController(@JvmField val camera: CameraController) {
    @JvmField var overlay = true
    @JvmField var backgroundLayer: FrameLayout? = null

    companion object {
        @JvmStatic
        fun applyLayout(controller: LayerController, container: ViewGroup, overlay: Boolean, x: Int, y: Int, w: Int, h: Int, onFrame: Any?, index: Int, listener: LayoutListener, mask: Int) {
            controller.overlay = overlay
            val target = if (overlay) container else controller.backgroundLayer ?: FrameLayout(container.context).also {
                controller.backgroundLayer = it
                container.addView(it, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
            controller.camera.openPreview(target, controller.camera.frontFacing, x, y, w, h, onFrame, if (overlay) -1 else index, listener)
        }
    }
}
