/*
 * The work of compressImage on its own thread: the image (base64 or a data URL) is decoded,
 * scaled to maxDim and re-encoded as JPEG with quality, and sent as "fhta:imageCompressed".
 */
package app.bridge

import android.graphics.BitmapFactory
import app.shell.decodeBase64Data

class CameraSaveThread(
    val data: String,
    val bridge: DeviceBridge,
    val id: String,
    val maxDim: Int,
    val quality: Int,
) : Runnable {

    override fun run() {
        try {
            val bytes = decodeBase64Data(data)
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: error("decode failed")
            bridge.sendEvent("imageCompressed", id, DeviceBridge.encodeBitmapAsJson(bitmap, maxDim.takeIf { it > 0 } ?: 1600, quality))
        } catch (e: Throwable) {
            bridge.sendError("imageCompressed", id, e.message ?: e.javaClass.simpleName)
        }
    }
}
