/*
 * Device state for one camera session opened by CameraSurfaceListener. Once the device is open the
 * controller builds the capture session on surface; a device that is lost or fails is closed and
 * reported. A callback from an older generation closes its device and does nothing else.
 */
package app.bridge

import android.hardware.camera2.CameraDevice
import android.os.Handler
import android.view.Surface

class CameraOpenCallback(
    val controller: CameraController,
    val surface: Surface,
    val handler: Handler,
    val callback: UiCallback,
    val generation: Int,
) : CameraDevice.StateCallback() {

    override fun onOpened(camera: CameraDevice) {
        if (generation != controller.generation) return camera.close()
        controller.startSession(camera, surface, generation, callback)
    }

    override fun onDisconnected(camera: CameraDevice) {
        camera.close()
        controller.onCameraLost(generation, "disconnected", callback)
    }

    override fun onError(camera: CameraDevice, error: Int) {
        camera.close()
        controller.onCameraLost(generation, "camera_error", callback)
    }
}
