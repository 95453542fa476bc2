/*
 * Drives the camera paths of the page's AndroidAppExt, each ending in an `fhta:camera`,
 * `fhta:cameraPreview`, `fhta:cameraCapture`, `fhta:imageCompressed` or `fhta:scan` event that the
 * test reads back. Before each test two cameras are registered and the frame queue is emptied.
 * `start` then grants permissions, launches the app and fetches the bridge. Camera callbacks run
 * on the controller's own handler thread, so every step that waits on the camera goes through
 * `settle`. `settle` pumps that looper and the main one in turn. Images reach the app through
 * `frame`: it queues bytes in `ShadowCameraFrame.frames` and posts to the reader's surface, and
 * the shadow's `getPlanes` takes them from the queue.
 */
package com.garvora.shell

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.Image
import android.media.ImageReader
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.bridge.CameraController
import app.bridge.DeviceBridge
import app.bridge.PhotoRequest
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowImageReader

/**
 * Photo (system and in-app camera), live preview, still capture, re-encode and the code
 * scanner of the page's AndroidAppExt. Robolectric's camera2 shadows are the device's cameras; the
 * test gives the preview its surface and writes the camera's images (a JPEG, a QR code's luminance).
 */
@Suppress("DEPRECATION")
@Config(shadows = [ShadowCameraFrame::class])
class CameraTest : AppTestSupport() {
    /**
     * Assigned only in `start`, so every test calls `start` before touching the bridge.
     */
    private lateinit var ext: DeviceBridge

    @Before
    fun cameras() {
        // Camera "0" faces back and "1" faces front, both with a 90 degree sensor. The in-app
        // stills below expect a 640 x 480 frame to come back as 240 x 320 with the long side at
        // the 320 asked for.
        val cm = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
            val c = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(c).set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            shadowOf(cm).addCamera(id, c)
        }
        // The queue is static, so frames left by one test would otherwise feed the next.
        ShadowCameraFrame.frames.clear()
    }

    private fun start(vararg granted: String) {
        // Grants go to the application before the activity exists, so the bridge finds them
        // without asking. With none granted it asks, as `cameraPermissionDenied` relies on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*granted)
        startApp()
        ext = shadowOf(activity.webView).getJavascriptInterface("AndroidAppExt") as DeviceBridge
    }

    /** The display hands the preview its surface and the camera opens on its thread. */
    private fun surfaceReady(cam: CameraController) {
        // Stands in for the display: a detached texture reported as 640 x 480.
        cam.preview!!.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), 640, 480)
        settle(cam)
    }

    private fun settle(cam: CameraController) {
        // Alternates the camera handler's looper and the main looper so callbacks that hop between
        // the two threads all run. When no camera thread exists, only the main looper is idled.
        repeat(4) { cam.handler?.let { shadowOf(it.looper).idle() }; idle() }
    }

    /** The camera writes one image (its first plane's bytes) into [reader]. */
    private fun frame(cam: CameraController, reader: ImageReader, bytes: ByteArray, rowStride: Int) {
        // Queued before the post, because the image the post produces pops this entry in
        // `getPlanes`. A queue left empty at that point throws from `removeFirst`.
        ShadowCameraFrame.frames.add(bytes to rowStride)
        val surface = reader.surface
        // Posting an empty canvas to the reader's surface is what makes the shadow reader hand an
        // image to the app.
        surface.unlockCanvasAndPost(surface.lockCanvas(null))
        settle(cam)
    }

    @Test
    fun systemCameraPhoto() {
        start(Manifest.permission.CAMERA)
        ext.capturePhoto("c1", "back", 320, 80)
        val shot = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        val out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The camera app writes its photo to the file behind EXTRA_OUTPUT.
        val file = File(activity.cacheDir, "shared/" + out.lastPathSegment).apply { writeBytes(image(640, 480, "jpg")) }
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null)
        val photo = await("fhta:camera") { it.getString("id") == "c1" }
        assertEquals(listOf(true, 320, 240), listOf(photo.getBoolean("ok"), photo.getInt("width"), photo.getInt("height")))
        assertTrue(photo.getString("dataUrl").startsWith("data:image/jpeg;base64,"))
        // The capture file is deleted once the photo has been read.
        assertFalse(file.exists())

        // Width and height 0, then a cancelled result, which ends the request with "cancelled".
        ext.capturePhoto("c2", "back", 0, 0)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("cancelled", event("fhta:camera")!!.getString("error"))
    }

    @Test
    fun inAppCameraTakesAPicture() {
        start(Manifest.permission.CAMERA)
        ext.capturePhoto("c3", "native-back", 320, 80)
        // The in-app camera overlay is the last view added to the decor. Its child 1 is the
        // shutter.
        val overlay = decor().getChildAt(decor().childCount - 1) as ViewGroup
        val cam = (ext.cameraCloser!!.target as PhotoRequest).camera
        surfaceReady(cam)
        overlay.getChildAt(1).performClick() // the shutter
        frame(cam, cam.stillReader!!, image(640, 480, "jpg"), 0)
        val photo = await("fhta:camera") { it.getString("id") == "c3" }
        assertEquals(listOf(true, 240, 320, "back"), listOf(photo.getBoolean("ok"), photo.getInt("width"), photo.getInt("height"), photo.getString("facing")))
        // A finished photo removes the overlay and clears `cameraCloser`.
        assertNull(overlay.parent)
        assertNull(ext.cameraCloser)
    }

    @Test
    fun inAppCameraEndsOnCloseBackStopAndLoss() {
        start(Manifest.permission.CAMERA)
        // Four endings in order: the ✕ button and Back both give "cancelled", a camera disconnect
        // gives "disconnected", and stopping the activity gives "interrupted". Back works even
        // before the surface is ready.
        val ends = listOf<(CameraController) -> Unit>(
            { surfaceReady(it); tap("\u2715") },
            { activity.onBackPressed() },
            { surfaceReady(it); shadowOf(cameraManager()).triggerDisconnect(); settle(it) },
            { controller.pause().stop() },
        )
        for ((i, end) in ends.withIndex()) {
            ext.capturePhoto("e$i", "front", 0, 0)
            end((ext.cameraCloser!!.target as PhotoRequest).camera)
            idle()
            assertEquals("e$i", event("fhta:camera")!!.getString("id"))
        }
        assertEquals(listOf("cancelled", "cancelled", "disconnected", "interrupted"), events().filter { it.first == "fhta:camera" }.map { it.second.getString("error") })
        // Only the decor's original child remains, so every overlay was removed.
        assertEquals(1, decor().childCount)
    }

    @Test
    fun livePreviewStartsSwitchesAndStops() {
        start(Manifest.permission.CAMERA)
        assertTrue(ext.hasCamera("front"))
        ext.startCameraPreview("p1", "back", 0, 0, 0, 0, false)
        surfaceReady(ext.camera!!)
        assertEquals("back", event("fhta:cameraPreview")!!.getString("facing"))
        assertSame(decor(), ext.previewView!!.parent)
        ext.switchCamera("p2")
        surfaceReady(ext.camera!!)
        assertEquals("front", event("fhta:cameraPreview")!!.getString("facing"))
        assertTrue(ext.isCameraPreviewOpen())
        assertTrue(ext.cameraTorch(true))
        val view = ext.previewView!!
        ext.stopCameraPreview()
        assertFalse(ext.isCameraPreviewOpen())
        assertNull(view.parent)
        // The torch reports false once the preview is stopped.
        assertFalse(ext.cameraTorch(true))
        ext.switchCamera("p3")
        assertEquals("not_open", event("fhta:cameraPreview")!!.getString("error"))
        // With camera "1" gone, `hasCamera` finds no front camera and a front preview fails with
        // "camera_failed".
        shadowOf(cameraManager()).removeCamera("1")
        assertFalse(ext.hasCamera("front"))
        ext.startCameraPreview("p4", "front", 0, 0, 0, 0, false)
        idle()
        assertEquals("camera_failed", event("fhta:cameraPreview")!!.getString("error"))
    }

    @Test
    fun previewFollowsTheAppLifecycleAndBack() {
        start(Manifest.permission.CAMERA)
        ext.startCameraPreview("p5", "front", 10, 20, 100, 50, true)
        surfaceReady(ext.camera!!)
        // The bridge's x, y and width are scaled by the web view's scale. The fallback is display
        // density when the scale is 0. For example, x 10 at scale 2 is a left margin of 20.
        val scale = activity.webView.scale.takeIf { it > 0f } ?: activity.resources.displayMetrics.density
        val params = ext.previewView!!.layoutParams as ViewGroup.MarginLayoutParams
        assertEquals(listOf((10 * scale).toInt(), (20 * scale).toInt(), (100 * scale).toInt()), listOf(params.leftMargin, params.topMargin, params.width))
        // With the last argument true, the preview is expected as the first child of `content`.
        assertSame(ext.previewView, activity.content.getChildAt(0))
        controller.pause().stop()
        // Stopping sends `willResume` true and drops the camera. Start and resume reopen it and
        // report the id "resume" with the same facing.
        assertTrue(event("fhta:cameraPreview")!!.getBoolean("willResume"))
        assertNull(ext.camera)
        controller.start().resume()
        surfaceReady(ext.camera!!)
        assertEquals(listOf("resume", "front"), event("fhta:cameraPreview")!!.let { listOf(it.getString("id"), it.getString("facing")) })
        activity.onBackPressed()
        // Back leaves this preview open. The later one, started with the last argument false and
        // no surface, is closed by Back with "closed_by_back".
        assertTrue(ext.isCameraPreviewOpen())
        shadowOf(cameraManager()).triggerDisconnect()
        settle(ext.camera!!)
        assertEquals("disconnected", event("fhta:cameraPreview")!!.getString("error"))
        assertNull(ext.camera)

        ext.startCameraPreview("p6", "back", 0, 0, 0, 0, false)
        activity.onBackPressed()
        assertEquals("closed_by_back", event("fhta:cameraPreview")!!.getString("error"))
        assertNull(ext.previewView)
    }

    @Test
    fun stillFromThePreview() {
        start(Manifest.permission.CAMERA)
        ext.cameraCapture("s0", 320, 80, false)
        // Three stages: no preview gives "not_open", a preview whose surface is not ready gives
        // "capture_failed", and only with the surface up does a still arrive.
        assertEquals("not_open", event("fhta:cameraCapture")!!.getString("error"))
        ext.startCameraPreview("p7", "back", 0, 0, 0, 0, false)
        ext.cameraCapture("s1", 320, 80, false)
        idle()
        assertEquals("capture_failed", event("fhta:cameraCapture")!!.getString("error"))
        val cam = ext.camera!!
        surfaceReady(cam)
        ext.cameraCapture("s2", 320, 80, true)
        frame(cam, cam.stillReader!!, image(640, 480, "jpg"), 0)
        val still = await("fhta:cameraCapture") { it.getString("id") == "s2" }
        assertEquals(listOf(true, 240, 320, "back"), listOf(still.getBoolean("ok"), still.getInt("width"), still.getInt("height"), still.getString("facing")))
        assertTrue(still.getString("dataUrl").startsWith("data:image/jpeg;base64,"))
    }

    @Test
    fun compressImageReencodesAsJpeg() {
        start()
        ext.compressImage("i1", "data:image/png;base64," + Base64.encodeToString(image(800, 600, "png"), Base64.NO_WRAP), 400, 70)
        val out = await("fhta:imageCompressed") { it.getString("id") == "i1" }
        // An 800 x 600 PNG with limit 400 comes back as a 400 x 300 JPEG. A payload of just "="
        // fails as "bad base-64".
        assertEquals(listOf(true, 400, 300), listOf(out.getBoolean("ok"), out.getInt("width"), out.getInt("height")))
        assertTrue(out.getString("dataUrl").startsWith("data:image/jpeg;base64,"))
        ext.compressImage("i2", "data:image/png;base64,=", 400, 70)
        assertEquals("bad base-64", await("fhta:imageCompressed") { it.getString("id") == "i2" }.getString("error"))
    }

    @Test
    fun scannerReadsAQrCode() {
        start(Manifest.permission.CAMERA)
        ext.scanCode("q1", "[\"qr_code\"]", false)
        val cam = ext.scanController.camera!!
        surfaceReady(cam)
        assertNotNull(find("\uD83D\uDD26"))
        assertNotNull(find("Point the camera at a QR code or barcode"))
        val matrix = QRCodeWriter().encode("https://example.org/q", BarcodeFormat.QR_CODE, 200, 200)
        // A 640 x 480 luminance plane, all 0xFF (white).
        val y = ByteArray(640 * 480) { -1 }
        // Draws the 200 x 200 code in black, centred. Rows start at (480 − 200) / 2 = 140 and
        // columns at (640 − 200) / 2 = 220, so row r, column c lands at index (140 + r) × 640 +
        // 220 + c.
        for (r in 0 until 200) for (c in 0 until 200) if (matrix[c, r]) y[(140 + r) * 640 + 220 + c] = 0
        // The row stride is 640 because the plane has no padding.
        frame(cam, cam.frameReader!!, y, 640)
        val scan = await("fhta:scan") { it.getString("id") == "q1" }
        assertEquals(listOf(true, "https://example.org/q", "QR_CODE"), listOf(scan.getBoolean("ok"), scan.getString("text"), scan.getString("format")))
        // A successful scan clears the scanner.
        assertNull(ext.scanner)
    }

    @Test
    fun scannerUsesTheBackCameraWithTheTorchAsAsked() {
        start(Manifest.permission.CAMERA)
        for (torch in listOf(false, true)) {
            ext.scanCode("t$torch", "[]", torch)
            surfaceReady(ext.scanController.camera!!)
            // Both runs use camera "0", the back one, with the torch set as asked. Tapping the
            // torch button afterwards turns it off.
            assertEquals(listOf("0", torch), listOf(ext.scanController.camera!!.cameraId, ext.scanController.camera!!.torch))
        }
        tap("\uD83D\uDD26")
        assertFalse(ext.scanController.camera!!.torch)
    }

    @Test
    fun scanEndsOnCloseCancelBackStopAndReplace() {
        start(Manifest.permission.CAMERA)
        ext.scanCode("q2", "[]", false)
        surfaceReady(ext.scanController.camera!!)
        tap("\u2715")
        // The q4 call arrives while q3 is still open, so q3 ends as "replaced". `cancelScan` then
        // ends q4, Back ends q5 and stopping the activity ends q6, each as "cancelled".
        ext.scanCode("q3", "[]", false)
        ext.scanCode("q4", "[]", false)
        ext.cancelScan()
        ext.scanCode("q5", "[]", false)
        activity.onBackPressed()
        ext.scanCode("q6", "[]", false)
        controller.pause().stop()
        val ends = events().filter { it.first == "fhta:scan" }.map { it.second.getString("id") + ":" + it.second.getString("error") }
        assertEquals(listOf("q2:cancelled", "q3:replaced", "q4:cancelled", "q5:cancelled", "q6:cancelled"), ends)
        assertEquals(1, decor().childCount)
    }

    @Test
    fun cameraNotDeclared() {
        val app = RuntimeEnvironment.getApplication()
        // The package now declares only INTERNET, so the bridge treats the camera permission as
        // undeclared.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).requestedPermissions = arrayOf(Manifest.permission.INTERNET)
        start()
        ext.startCameraPreview("n1", "back", 0, 0, 0, 0, false)
        ext.scanCode("n2", "[]", false)
        for (name in listOf("fhta:cameraPreview", "fhta:scan")) assertEquals("camera_not_enabled_in_app", event(name)!!.getString("error"))
        ext.capturePhoto("n3", "front", 0, 0)
        // The system camera is still launched, and no permission request is made.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).nextStartedActivityForResult.intent.action)
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun cameraPermissionDenied() {
        start()
        for (ask in listOf({ ext.scanCode("d1", "[]", false) }, { ext.capturePhoto("d2", "back", 0, 0) })) {
            ask()
            val r = shadowOf(activity).lastRequestedPermission
            // The denial is passed straight to `onRequestPermissionsResult` instead of going
            // through `answerPermissions`.
            activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        assertEquals("permission_denied", event("fhta:scan")!!.getString("error"))
        assertEquals("permission_denied", event("fhta:camera")!!.getString("error"))
    }

    private fun decor() = activity.window.decorView as ViewGroup

    private fun cameraManager() = activity.getSystemService(CameraManager::class.java)

    /** The window's text view that shows [label]. */
    private fun find(label: String, v: View = decor()): View? =
        if (v is TextView && v.text == label) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(label, g.getChildAt(it)) } }

    /** Taps the overlay button labelled [label]. */
    private fun tap(label: String) {
        find(label)!!.performClick()
        idle()
    }

    /** A picture as a camera app or the camera writes it. */
    private fun image(w: Int, h: Int, type: String): ByteArray =
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), type, it) }.toByteArray()
}

/** The camera's image: the planes the test handed in, in place of the device's buffer. */
@Implements(className = "android.media.ImageReader\$SurfaceImage")
class ShadowCameraFrame : ShadowImageReader.ShadowSurfaceImage() {
    /**
     * Cached, so repeated `getPlanes` calls on one image return the same plane and take only one
     * queue entry.
     */
    private var planes: Array<Image.Plane>? = null

    @Implementation override fun getWidth() = super.getWidth()
    @Implementation override fun getHeight() = super.getHeight()
    @Implementation override fun getFormat() = super.getFormat()

    @Implementation
    fun getPlanes(): Array<Image.Plane> = planes ?: frames.removeFirst().let { (bytes, stride) ->
        arrayOf<Image.Plane>(object : Image.Plane() {
            override fun getRowStride() = stride
            // Each byte is one sample, so the pixel stride is 1.
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
        })
    }.also { planes = it }

    companion object {
        /**
         * Static, so it is shared by every shadow image. Entries pair the plane's bytes with its
         * row stride.
         */
        @JvmStatic val frames = ArrayDeque<Pair<ByteArray, Int>>()
    }
}
