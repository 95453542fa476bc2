/*
 * Turns the photo the system camera app wrote into the "fhta:camera" answer, off the UI thread:
 * the file is decoded upright, scaled to maxDim and re-encoded with quality, then deleted.
 */
package app.bridge

import java.io.File

class CameraSaveTask(
    val maxDim: Int,
    val quality: Int,
    val bridge: DeviceBridge,
    val file: File,
    val id: String,
) : Runnable {

    override fun run() {
        try {
            bridge.sendEvent("camera", id, DeviceBridge.encodeFileAsJson(file, maxDim, quality))
        } catch (e: Throwable) {
            bridge.sendError("camera", id, e.message ?: e.javaClass.simpleName)
        } finally {
            file.delete()
        }
    }
}
