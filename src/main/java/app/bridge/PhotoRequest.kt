/*
 * One in-app photo request (CameraTask kind 1): the camera, the black overlay it sits in and the
 * request id. deliverResult finishes the request once, whoever calls first (shutter result, the ✕
 * button, Back, onStop or a lost camera): the camera is closed, the overlay removed, the bridge's
 * pending slot cleared and the payload sent as "fhta:camera".
 */
package app.bridge

import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class PhotoRequest(
    val sessionRef: Ref.BooleanRef,
    val camera: CameraController,
    val root: ViewGroup,
    val background: FrameLayout,
    val bridge: DeviceBridge,
    val id: String,
) {

    fun deliverResult(json: JSONObject) {
        if (sessionRef.element) return
        sessionRef.element = true
        camera.close()
        root.removeView(background)
        if (bridge.cameraCloser?.target === this) bridge.cameraCloser = null
        bridge.sendEvent("camera", id, json)
    }
}
