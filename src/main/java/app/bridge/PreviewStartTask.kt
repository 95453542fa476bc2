/*
 * Starts the live camera preview once CAMERA is granted: an open preview is closed, the CSS
 * rectangle and layout mode are stored on the bridge, and the preview opens for the facing.
 */
package app.bridge

class PreviewStartTask(
    val bridge: DeviceBridge,
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int,
    val useAppLayout: Boolean,
    val id: String,
    val facing: String,
) : () -> Any {

    override fun invoke(): Any {
        bridge.closeCameraPreview(false)
        bridge.previewRect = intArrayOf(left, top, width, height)
        bridge.usingAppLayout = useAppLayout
        bridge.previewStopping = false
        bridge.openCameraPreview(id, facing == "front")
        return Unit
    }
}
