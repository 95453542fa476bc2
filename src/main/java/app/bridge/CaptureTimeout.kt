/*
 * The capture timeout: posted when a still is requested and removed when the image or a failure
 * arrives first. If it runs while that request is still pending it reports (null, "timeout").
 */
package app.bridge

class CaptureTimeout(
    val controller: CameraController,
    val token: Int,
    val completion: Function2<CapturedFrame?, String?, *>,
) : Runnable {

    override fun run() {
        if (token == controller.generation && controller.pending) {
            controller.pending = false
            completion.invoke(null, "timeout")
        }
    }
}
