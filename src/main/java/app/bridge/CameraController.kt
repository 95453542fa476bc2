/*
 * One camera2 session for the device bridge: the live preview, the in-app photo camera and the
 * scanner all go through it. openPreview adds a TextureView to the given container and opens the
 * camera on its own HandlerThread once the surface exists (CameraSurfaceListener, then
 * CameraOpenCallback). Readiness is reported once through UiCallback on the UI thread; a camera
 * lost later is reported through callback with the reason. generation ties every listener to one
 * session, so close() makes all earlier ones stale. With onFrame set, luminance frames go to it
 * (the scanner's analyzer); without it a JPEG stream serves capture().
 */
package app.bridge

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.RectF
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import android.widget.FrameLayout
import com.garvora.shell.MainActivity
import kotlin.jvm.internal.Ref
import kotlin.math.max

class CameraController(@JvmField val activity: MainActivity) {

    @JvmField val cameraManager: CameraManager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    /** Told the reason when an open camera is lost after the preview was reported ready. */
    var callback: ((String) -> Any?)? = null

    @JvmField var frontFacing = false
    @JvmField @Volatile var generation = 0
    @JvmField @Volatile var pending = false
    @JvmField var preview: TextureView? = null
    @JvmField var cameraId: String? = null
    @JvmField var handler: Handler? = null
    @JvmField var surface: Surface? = null
    @JvmField @Volatile var rotation = 0
    @JvmField @Volatile var encoding = false

    var device: CameraDevice? = null
    var session: CameraCaptureSession? = null
    var frameReader: ImageReader? = null
    var stillReader: ImageReader? = null
    private var thread: HandlerThread? = null
    private var onFrame: Any? = null
    private var orientationListener: RotationListener? = null
    @JvmField var torch = false
    private var sensorOrientation = 0
    private var captureMaxDim = 0
    private var captureQuality = 0
    private var encodedWidth = 0
    private var encodedHeight = 0

    /** The first camera facing the requested way, or null when there is none. */
    fun findCameraId(front: Boolean): String? {
        val wanted = if (front) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
        return runCatching {
            cameraManager.cameraIdList.firstOrNull { cameraManager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == wanted }
        }.getOrNull()
    }

    /**
     * Shows the preview in container at x, y with size w by h (0 fills the container) at child
     * index. onPreviewReady gets (true, null) once frames flow, or (false, error).
     */
    fun openPreview(container: ViewGroup, front: Boolean, x: Int, y: Int, w: Int, h: Int, onFrame: Any?, index: Int = -1, onPreviewReady: (Boolean, String?) -> Any?) {
        close()
        val token = generation
        frontFacing = front
        this.onFrame = onFrame
        val ready = UiCallback(this, Ref.BooleanRef(), token, onPreviewReady)
        val id = findCameraId(front) ?: run { ready.invoke(false, null); return }
        cameraId = id
        val characteristics = cameraManager.getCameraCharacteristics(id)
        sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
        val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        if (onFrame != null) {
            val size = pickSize(map?.getOutputSizes(ImageFormat.YUV_420_888), 1280 * 720)
            frameReader = ImageReader.newInstance(size.width, size.height, ImageFormat.YUV_420_888, 2)
        } else {
            val size = pickSize(map?.getOutputSizes(ImageFormat.JPEG), Int.MAX_VALUE)
            stillReader = ImageReader.newInstance(size.width, size.height, ImageFormat.JPEG, 2)
        }
        val worker = HandlerThread("fhta-camera").also { it.start() }
        thread = worker
        handler = Handler(worker.looper)
        frameReader?.setOnImageAvailableListener({ reader -> deliverFrame(reader, token) }, handler)
        val view = TextureView(activity)
        preview = view
        view.surfaceTextureListener = CameraSurfaceListener(this, token, ready)
        view.addOnLayoutChangeListener(LayoutSizeListener(view, this))
        val params = if (w > 0 && h > 0) {
            FrameLayout.LayoutParams(w, h).apply { leftMargin = x; topMargin = y }
        } else {
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        }
        container.addView(view, index, params)
        orientationListener = RotationListener(this, activity).also { it.enable() }
    }

    // The largest size whose area stays within maxArea, or the smallest one when none does.
    private fun pickSize(sizes: Array<Size>?, maxArea: Int): Size {
        val all = sizes?.sortedBy { it.width.toLong() * it.height } ?: return Size(640, 480)
        return all.lastOrNull { it.width.toLong() * it.height <= maxArea } ?: all.firstOrNull() ?: Size(640, 480)
    }

    /** Called by CameraOpenCallback: builds the capture session once the device is open. */
    fun startSession(camera: CameraDevice, target: Surface, token: Int, ready: UiCallback) {
        device = camera
        val outputs = listOfNotNull(target, frameReader?.surface, stillReader?.surface)
        try {
            @Suppress("DEPRECATION")
            camera.createCaptureSession(outputs, object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(s: CameraCaptureSession) {
                    if (token != generation) return s.close()
                    session = s
                    ready.invoke(repeat(), null)
                }

                override fun onConfigureFailed(s: CameraCaptureSession) {
                    ready.invoke(false, null)
                }
            }, handler)
        } catch (e: Exception) {
            ready.invoke(false, e.javaClass.simpleName)
        }
    }

    // (Re)starts the repeating preview request, with the torch when it is on.
    private fun repeat(): Boolean {
        val s = session ?: return false
        val camera = device ?: return false
        return runCatching {
            val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            surface?.let { request.addTarget(it) }
            frameReader?.let { request.addTarget(it.surface) }
            request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
            request.set(CaptureRequest.FLASH_MODE, if (torch) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF)
            s.setRepeatingRequest(request.build(), null, handler)
        }.isSuccess
    }

    /** Called by CameraOpenCallback when the device is lost or fails. */
    fun onCameraLost(token: Int, reason: String, ready: UiCallback) {
        activity.runOnUiThread {
            if (token != generation) return@runOnUiThread
            // Before the preview was reported ready the loss answers onPreviewReady; afterwards
            // it goes to callback.
            if (!ready.guard.element) ready.invoke(false, reason) else callback?.invoke(reason)
        }
    }

    // Copies the luminance plane, row stride included, and hands it to the analyzer.
    private fun deliverFrame(reader: ImageReader, token: Int) {
        val image = runCatching { reader.acquireLatestImage() }.getOrNull() ?: return
        try {
            @Suppress("UNCHECKED_CAST")
            val analyzer = onFrame as? (ByteArray, Int, Int, Int) -> Any? ?: return
            if (token != generation) return
            val plane = image.planes[0]
            val buffer = plane.buffer
            val data = ByteArray(plane.rowStride * image.height)
            buffer.get(data, 0, minOf(buffer.remaining(), data.size))
            analyzer(data, image.width, image.height, plane.rowStride)
        } finally {
            image.close()
        }
    }

    fun setTorch(on: Boolean): Boolean {
        torch = on
        return handler?.post { repeat() } ?: false
    }

    /** Ends the session: every listener of it turns stale, the view and the thread go away. */
    fun close() {
        generation++
        pending = false
        orientationListener?.disable()
        orientationListener = null
        runCatching { session?.close() }
        session = null
        runCatching { device?.close() }
        device = null
        frameReader?.close()
        frameReader = null
        stillReader?.close()
        stillReader = null
        surface?.release()
        surface = null
        preview?.let { ViewRunnable(1, it).run() }
        preview = null
        thread?.let { handler?.post(ViewRunnable(0, it)) }
        thread = null
        handler = null
    }

    /**
     * Takes one still, scaled to maxDim with JPEG quality, and reports CapturedFrame or an error
     * on the UI thread. shutterBlink gives a short shutter blink on the preview.
     */
    fun capture(maxDim: Int, quality: Int, shutterBlink: Boolean, cb: Function2<CapturedFrame?, String?, *>) {
        val done: Function2<CapturedFrame?, String?, Any?> = { frame, error -> activity.runOnUiThread { cb.invoke(frame, error) } }
        val h = handler
        val camera = device
        val s = session
        val reader = stillReader
        if (h == null || camera == null || s == null || reader == null) { done.invoke(null, null); return }
        if (pending || encoding) { done.invoke(null, null); return }
        pending = true
        val token = generation
        captureMaxDim = maxDim
        captureQuality = quality
        val timeout = CaptureTimeout(this, token, done)
        reader.setOnImageAvailableListener({ r ->
            val image = runCatching { r.acquireLatestImage() }.getOrNull() ?: return@setOnImageAvailableListener
            val bytes = try {
                val buffer = image.planes[0].buffer
                ByteArray(buffer.remaining()).also { buffer.get(it) }
            } finally {
                image.close()
            }
            if (token != generation || !pending) return@setOnImageAvailableListener
            h.removeCallbacks(timeout)
            pending = false
            encoding = true
            val encoded: Function2<String?, String?, Any?> = { url, error -> done.invoke(url?.let { CapturedFrame(encodedWidth, encodedHeight, it) }, error) }
            h.post(EncodeTask(encoded, this, bytes, 0, bytes.size, true))
        }, h)
        if (shutterBlink) preview?.animate()?.alpha(0.2f)?.setDuration(80)?.withEndAction { preview?.animate()?.alpha(1f)?.setDuration(120) }
        try {
            val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
            request.addTarget(reader.surface)
            request.set(CaptureRequest.FLASH_MODE, if (torch) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF)
            h.postDelayed(timeout, 8000)
            s.capture(request.build(), CaptureFailureCallback(token, this, h, timeout, done), h)
        } catch (e: Exception) {
            h.removeCallbacks(timeout)
            pending = false
            done.invoke(null, null)
        }
    }

    /**
     * Decodes the still, turns it upright for the current device rotation and encodes it as a
     * data URL (JPEG quality from capture, longest side at most its maxDim).
     */
    fun encodeImage(data: ByteArray, offset: Int, length: Int, jpeg: Boolean): String {
        var bitmap: Bitmap = BitmapFactory.decodeByteArray(data, offset, length) ?: error("decode failed")
        val degrees = if (!jpeg) 0 else if (frontFacing) (sensorOrientation - rotation + 360) % 360 else (sensorOrientation + rotation) % 360
        if (degrees != 0) {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees.toFloat()) }, true)
        }
        val json = DeviceBridge.encodeBitmapAsJson(bitmap, captureMaxDim.takeIf { it > 0 } ?: 1600, captureQuality)
        encodedWidth = json.getInt("width")
        encodedHeight = json.getInt("height")
        return json.getString("dataUrl")
    }

    fun onSizeChanged(width: Int, height: Int) = configureTransform(width, height)

    /** Keeps the preview upright and filled when the display is turned. */
    fun configureTransform(width: Int, height: Int) {
        val view = preview ?: return
        if (width <= 0 || height <= 0) return
        @Suppress("DEPRECATION")
        val displayRotation = activity.windowManager.defaultDisplay.rotation
        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        val cx = viewRect.centerX()
        val cy = viewRect.centerY()
        if (displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_270) {
            val bufferRect = RectF(0f, 0f, height.toFloat(), width.toFloat())
            bufferRect.offset(cx - bufferRect.centerX(), cy - bufferRect.centerY())
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
            val scale = max(height.toFloat() / width, width.toFloat() / height)
            matrix.postScale(scale, scale, cx, cy)
            matrix.postRotate(90f * (displayRotation - 2), cx, cy)
        } else if (displayRotation == Surface.ROTATION_180) {
            matrix.postRotate(180f, cx, cy)
        }
        view.setTransform(matrix)
    }
}
