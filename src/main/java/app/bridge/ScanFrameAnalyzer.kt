/*
 * The scanner's frame analyzer, handed to the camera as onFrame. It takes a luminance frame only
 * while the scan is current and no decode is running, and decodes it on the scanner's executor
 * (ImageRenderTask). Every second frame also tries the image turned by 90 degrees.
 */
package app.bridge

import java.util.concurrent.RejectedExecutionException

class ScanFrameAnalyzer(val scanner: ScanController, val requestId: String, val kind: Int) : (ByteArray, Int, Int, Int) -> Unit {

    override fun invoke(yPlane: ByteArray, width: Int, height: Int, rowStride: Int) {
        val executor = scanner.executor ?: return
        if (scanner.running || scanner.cancelled || scanner.requestId != requestId) return
        scanner.running = true
        scanner.frameCount++
        try {
            executor.execute(ImageRenderTask(scanner, requestId, scanner.reader, yPlane, width, height, rowStride, scanner.frameWidth, scanner.frameHeight, scanner.frameCount % 2 == 0))
        } catch (e: RejectedExecutionException) {
            scanner.running = false
        }
    }
}
