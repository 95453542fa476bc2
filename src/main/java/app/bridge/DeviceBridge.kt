/*
 * Exposes device features (recording, camera, location, files, haptics, notifications, scanning,
 * NFC) to WebView JavaScript through @JavascriptInterface methods. Most calls take a caller id and
 * return nothing. The work is handed to the main thread through runOnMain, to a new background
 * Thread, or to a permission request, and the result comes back later through sendEvent as an
 * "fhta:<session>" event carrying that id. The companion holds stateless helpers for JPEG data
 * URLs, location JSON and overlay buttons. Instance fields hold the state shared by the recorder,
 * camera preview and location listener, and destroy tears all of it down. Many entry points return
 * early, or return false, -1 or "", unless isTrustedPage(activity) is true.
 */
package app.bridge

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.location.LocationManager
import android.media.ExifInterface
import android.media.MediaRecorder
import android.nfc.NdefMessage
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.util.Base64
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.widget.FrameLayout
import android.widget.TextView
import com.garvora.shell.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import kotlin.math.max
import kotlin.math.min

class DeviceBridge(@JvmField val activity: MainActivity) {

    companion object {
        @JvmField
        val lock = Any()

        /**
         * Downscales only, never upscales. For 4000x3000 and maxDimension 1600 the scale is min(1,
         * 1600/4000) = 0.4, which gives 1600x1200. A 1200x900 bitmap is encoded as is. The
         * reported width and height are those of the encoded bitmap.
         */
        fun encodeBitmapAsJson(bitmap: Bitmap, maxDimension: Int, quality: Int): JSONObject {
            val scale = min(1f, maxDimension.toFloat() / max(bitmap.width, bitmap.height))
            val scaled = if (scale < 1f) {
                Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
            } else {
                bitmap
            }
            // Quality is clamped to 10..100 when positive, so 5 becomes 10 and 150 becomes 100.
            val out = ByteArrayOutputStream()
            // A non-positive quality falls back to 85
            scaled.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(10, 100).takeIf { quality > 0 } ?: 85, out)
            // NO_WRAP keeps the base64 on one line so the data URL has no embedded newlines.
            val jpeg = out.toByteArray()
            return JSONObject()
                .put("ok", true)
                .put("dataUrl", "data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP))
                .put("width", scaled.width)
                .put("height", scaled.height)
                .put("bytes", jpeg.size)
        }

        /**
         * Float fields are widened to Double so JSONObject stores them as numbers. The cached flag
         * is reported as fromLastKnown.
         */
        @JvmStatic
        fun locationToJson(fix: Location, cached: Boolean): JSONObject = JSONObject()
            .put("ok", true)
            .put("lat", fix.latitude)
            .put("lng", fix.longitude)
            .put("accuracy", fix.accuracy.toDouble())
            .put("altitude", fix.altitude)
            .put("speed", fix.speed.toDouble())
            .put("bearing", fix.bearing.toDouble())
            .put("provider", fix.provider)
            .put("time", fix.time)
            .put("fromLastKnown", cached)

        /**
         * Decodes an image file in two passes, bounds first and then pixels, so a large photo is
         * never fully decoded at full size. It then applies EXIF rotation and hands off to
         * encodeBitmapAsJson.
         */
        @Throws(IOException::class)
        fun encodeFileAsJson(file: File, maxDimension: Int, quality: Int): JSONObject {
            // With inJustDecodeBounds only outWidth and outHeight are filled in, and no pixels are
            // allocated.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            // A non-positive maxDimension becomes 1600. This also keeps encodeBitmapAsJson from
            // receiving a zero limit.
            val limit = maxDimension.takeIf { it > 0 } ?: 1600
            var sample = 1
            // Doubles the power-of-two sample size while halving again would still stay at or
            // above the limit. For a 4000 px side and limit 1600: 4000/2 = 2000 ≥ 1600 gives
            // sample 2, then 4000/4 = 1000 stops. The decoded side is 2000 and is later scaled to
            // 1600. If the bounds decode failed, outWidth is -1 and the loop never runs.
            while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= limit) sample *= 2
            // A null decode throws IllegalStateException("decode failed") to the caller.
            var bitmap = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
                ?: error("decode failed")
            // Only the 90, 180 and 270 orientations are handled. Mirrored and other EXIF values
            // are treated as unrotated.
            val exif = ExifInterface(file.path)
            val degrees = when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
            // Rotation happens before scaling, so the reported width and height already follow the
            // upright orientation.
            if (degrees != 0f) {
                bitmap = Bitmap.createBitmap(
                    bitmap,
                    0,
                    0,
                    bitmap.width,
                    bitmap.height,
                    Matrix().apply { postRotate(degrees) },
                    true,
                )
            }
            return encodeBitmapAsJson(bitmap, limit, quality)
        }

        // Adds a round overlay button; sizes above 60 get the white shutter style
        fun addRoundButton(
            bridge: DeviceBridge,
            layout: FrameLayout,
            density: Float,
            topInset: Int,
            bottomInset: Int,
            label: String,
            sizeDp: Int,
            gravity: Int,
            onClick: () -> Unit,
        ) {
            val view = TextView(bridge.activity)
            view.text = label
            view.setTextColor(Color.WHITE)
            view.gravity = Gravity.CENTER
            // Sizes above 60 dp get a 1 sp label and a solid white oval with a 5 dp translucent
            // black ring. Smaller buttons are translucent black with 18 sp white text.
            view.setTextSize(if (sizeDp > 60) 1f else 18f)
            val background = GradientDrawable()
            background.shape = GradientDrawable.OVAL
            if (sizeDp > 60) {
                background.setColor(Color.WHITE)
                background.setStroke((5 * density).toInt(), Color.argb(120, 0, 0, 0))
            } else {
                background.setColor(Color.argb(140, 0, 0, 0))
            }
            view.background = background
            view.setOnClickListener { onClick() }
            // For density 2 and sizeDp 72 the view is 144 px square.
            val size = (sizeDp * density).toInt()
            val params = FrameLayout.LayoutParams(size, size, gravity)
            val margin = (28 * density).toInt()
            // Side margins are 28 dp. The top margin is topInset plus 16 dp and the bottom margin
            // is bottomInset plus 28 dp, so the button clears the system bars.
            params.setMargins(margin, topInset + (16 * density).toInt(), margin, bottomInset + margin)
            layout.addView(view, params)
        }
    }

    /**
     * Handler on the main looper. destroy drops every callback and message still queued on it.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Adds "id" into the given payload object itself, then posts it under the event name "fhta:"
     * plus the session.
     */
    fun sendEvent(session: String, id: String, payload: JSONObject) {
        activity.postEvent("fhta:" + session, payload.put("id", id))
    }

    /**
     * The session argument becomes the event suffix, for example "gallery" posts "fhta:gallery"
     * with ok false and the error text.
     */
    fun sendError(session: String, id: String, error: String) =
        sendEvent(session, id, JSONObject().put("ok", false).put("error", error))

    /**
     * Both controllers are lazy. Touching them in destroy creates them even if JavaScript never
     * used them.
     */
    val scanController by lazy { ScanController(activity) }
    val nfcController by lazy { NfcBridge(activity) }

    // The scan controller while its scan view is showing, else null
    val scanner get() = scanController.takeIf { it.container != null }

    // Preview rectangle in CSS pixels: left, top, width, height
    internal var previewRect = IntArray(4)
    @JvmField var keptCallerName = false
    internal var previewFrontFacing = false
    internal var previewPending = false
    @JvmField var orientationWatcher: OrientationWatcher? = null

    // ---- Voice recording ----
    @JvmField var recorder: MediaRecorder? = null
    @JvmField var recordingFile: File? = null
    @JvmField var recordingCallId: String? = null

    /**
     * Stops and releases independently, so a failing stop (MediaRecorder throws if nothing was
     * recorded) still lets release run. The recorded file is then deleted and all recording state
     * cleared.
     */
    fun releaseRecorder() {
        recorder?.run {
            runCatching { stop() }
            runCatching { release() }
        }
        recorder = null
        recordingFile?.delete()
        recordingFile = null
        recordingCallId = null
    }

    /**
     * Runs on a new thread so reading and encoding the file blocks neither the JavaScript binder
     * thread nor the UI thread.
     */
    @JavascriptInterface
    fun audioFileBase64(id: String, fileName: String) {
        if (!isTrustedPage(activity)) return
        Thread(SessionRunnable(this, fileName, id, 2)).start()
    }

    @JavascriptInterface
    fun startRecording(id: String) {
        startRecordingAs(id, "")
    }

    /**
     * startRecording delegates here with an empty fileName.
     */
    @JavascriptInterface
    fun startRecordingAs(id: String, fileName: String) =
        runOnMain(PermissionTask(this, id, fileName, 0))

    @JavascriptInterface
    fun stopRecording(id: String) = runOnMain(RecordingTask(this, id, 1))

    // ---- Camera capture ----
    @JvmField var camera: CameraController? = null
    internal var usingAppLayout = false
    val previewView get() = camera?.preview

    /**
     * The in-app photo request still waiting for its picture (CameraTask kind 1 stores its
     * cancel action here). pendingRequest().callback is non-null while it waits, and resolve
     * answers it with the given payload.
     */
    @JvmField var cameraCloser: CancelResponder? = null
    fun pendingRequest() = this
    val callback get() = cameraCloser
    fun resolve(json: JSONObject) = (cameraCloser?.target as? PhotoRequest)?.deliverResult(json)

    // The recording is the bridge's only audio session; the stop that follows in onStop reports
    // it as interrupted, so there is nothing else to end here.
    fun audioSession() = this
    fun interrupt(reason: String) = Unit

    // ---- Location ----
    internal var pendingRequest: LocationWatch? = null
    internal var locationListener: LocationUpdateListener? = null
    @JvmField var lastLocationListener: OneShotLocationListener? = null

    /**
     * JavaScript interface methods run off the main thread, so location work is posted to the UI
     * thread through runOnMain.
     */
    @JavascriptInterface
    fun getLocation(id: String, timeoutMillis: Long) {
        runOnMain(LocationTask(this, id, timeoutMillis, 0))
    }

    /**
     * The JPEG work runs on its own thread. Its result arrives later as an event with this id.
     */
    @JavascriptInterface
    fun compressImage(id: String, data: String, maxDimension: Int, quality: Int) {
        if (!isTrustedPage(activity)) return
        Thread(CameraSaveThread(data, this, id, maxDimension, quality)).start()
    }

    /**
     * Asks only for the location permissions that activity.hasPermission accepts. If neither is
     * accepted, the "Location permission not enabled for this app" error is sent under the given
     * action, and nothing is requested.
     */
    fun requestLocationPermission(id: String, action: String, onGranted: () -> Any?) {
        val candidates = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val enabled = candidates
            .filterTo(mutableListOf()) { activity.hasPermission(it) }
        if (enabled.isEmpty()) return sendError(action, id, "Location permission not enabled for this app")
        activity.askPermissions(
            enabled.toTypedArray(),
            true,
            DevicePermissionCallback(onGranted, this, action, id),
        )
    }

    /**
     * Passing keepPending = true keeps pendingRequest, so only the listener is detached. Without a
     * registered listener the method only clears pendingRequest. A failing removeUpdates is
     * ignored and the listener reference is still dropped.
     */
    fun removeLocationListener(keepPending: Boolean = false) {
        if (!keepPending) pendingRequest = null
        val listener = locationListener ?: return
        runCatching {
            (activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(listener)
        }
        locationListener = null
    }

    /**
     * Returns the enabled providers in order, GPS first and then network. GPS is skipped without a
     * fine location grant, and a provider whose check throws counts as disabled. With only a
     * coarse grant and network on, the result is ["network"].
     */
    internal fun getEnabledProviders(manager: LocationManager): ArrayList<String> {
        val providers = ArrayList<String>(2)
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            if (provider == LocationManager.GPS_PROVIDER &&
                activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED
            ) continue
            if (runCatching { manager.isProviderEnabled(provider) }.getOrDefault(false)) providers.add(provider)
        }
        return providers
    }

    // ---- Camera capture ----
    @JavascriptInterface
    fun capturePhoto(id: String, facing: String, maxDimension: Int, quality: Int) =
        runOnMain(CameraTask(this, facing, id, maxDimension, quality, 0))

    @JavascriptInterface
    fun cameraCapture(id: String, maxDimension: Int, quality: Int, showUi: Boolean) =
        runOnMain(CameraCaptureTask(this, maxDimension, quality, showUi, id))

    /**
     * Builds a throwaway CameraController only to look up a camera id. Returns true when one
     * exists for the requested facing.
     */
    @JavascriptInterface
    fun hasCamera(facing: String): Boolean {
        if (!isTrustedPage(activity)) return false
        return CameraController(activity).findCameraId(facing == "front") != null
    }

    /**
     * Runs only after the camera permission flow grants access. PreviewStartTask carries the
     * rectangle and layout flag into the preview setup.
     */
    @JavascriptInterface
    fun startCameraPreview(
        id: String,
        facing: String,
        left: Int,
        top: Int,
        width: Int,
        height: Int,
        useAppLayout: Boolean,
    ) = requestCameraPermission(
        "cameraPreview",
        id,
        PreviewStartTask(this, left, top, width, height, useAppLayout, id, facing),
    )

    /**
     * Converts the CSS rectangle in previewRect to device pixels and opens the preview in either the
     * app's root layout or the window decor view. Outside app layout the web view's window offset
     * is added.
     */
    fun openCameraPreview(id: String, frontFacing: Boolean) {
        val webView = activity.webView
        val container: ViewGroup = if (usingAppLayout) {
            activity.content
        } else {
            activity.window.decorView as ViewGroup
        }
        val location = IntArray(2)
        if (!usingAppLayout) webView.getLocationInWindow(location)
        // The web view's scale is the CSS-to-pixel factor. For left 10 at scale 2.5 the preview
        // starts 25 px in, plus location[0]. The display density is used when the scale is not
        // positive.
        val density = webView.scale.takeIf { it > 0f } ?: activity.resources.displayMetrics.density
        val (left, top, width, height) = previewRect.toList()
        // Without a positive size the preview covers the whole web view
        val fill = !(width > 0 && height > 0)
        // Reuses an open controller, for example when switching cameras, and otherwise creates one
        // and stores it in camera.
        val controller = camera ?: CameraController(activity).also { camera = it }
        controller.callback = ResultHandler(0, this)
        previewFrontFacing = frontFacing
        // Color 0 is fully transparent. closeCameraPreview restores activity.backgroundColor when
        // app layout mode ends.
        if (usingAppLayout) webView.setBackgroundColor(0)
        controller.openPreview(
            container,
            frontFacing,
            (if (fill) 0 else (left * density).toInt()) + location[0],
            location[1] + (if (fill) 0 else (top * density).toInt()),
            if (fill) webView.width else (width * density).toInt(),
            if (fill) webView.height else (height * density).toInt(),
            null,
            if (!usingAppLayout) -1 else 0,
            CameraResultHandler(this, id, controller, 0),
        )
    }

    /**
     * Same ControllerTask type as stopRecording, with mode 0 instead of 1.
     */
    @JavascriptInterface
    fun switchCamera(id: String) = runOnMain(RecordingTask(this, id, 0))

    @JavascriptInterface
    fun stopCameraPreview() {
        if (!isTrustedPage(activity)) return
        // Set on the calling thread before the close is posted, so isCameraPreviewOpen reports
        // false at once, before the main thread gets to close the camera.
        previewStopping = true
        runOnMain(ControllerTask(this, 6))
    }

    @JavascriptInterface
    fun isCameraPreviewOpen(): Boolean =
        isTrustedPage(activity) && camera != null && !previewStopping

    @Volatile
    @JvmField var previewStopping = false
    @JvmField var stopped = false

    /**
     * Returns false when the gate fails or no preview is open, and otherwise whatever setTorch
     * returns.
     */
    @JavascriptInterface
    fun cameraTorch(on: Boolean): Boolean =
        if (isTrustedPage(activity)) camera?.setTorch(on) ?: false else false

    /**
     * switchBack true keeps app layout mode and the transparent web view background, so a preview
     * reopened afterwards keeps the same layout.
     */
    fun closeCameraPreview(switchBack: Boolean) {
        camera?.close()
        camera = null
        if (usingAppLayout && !switchBack) {
            usingAppLayout = false
            activity.webView.setBackgroundColor(activity.backgroundColor())
        }
    }

    // ---- Permissions ----
    @JavascriptInterface
    fun requestPermissions(id: String, namesJson: String) =
        runOnMain(PermissionTask(this, namesJson, id, 1))

    // ---- Files ----
    @JavascriptInterface
    fun pickFile(id: String, mimeTypes: String, multiple: Boolean) =
        runOnMain(DeviceActionTask(this, mimeTypes, multiple, id))

    @JavascriptInterface
    fun writeFile(id: String, fileName: String, mimeType: String, data: String, isBase64: Boolean) =
        runOnMain(CreateDocumentTask(this, mimeType, fileName, id, isBase64, data))

    /**
     * From API 29 no storage permission is checked. Below that, a missing grant leads to an error
     * if activity.hasPermission rejects WRITE_EXTERNAL_STORAGE, or else to a request that
     * continues in PermissionContinuation.
     */
    @JavascriptInterface
    fun saveToGallery(id: String, fileName: String, data: String) {
        if (!isTrustedPage(activity)) return
        val canSave = Build.VERSION.SDK_INT >= 29 ||
            activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED
        if (!canSave) {
            if (!activity.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                return sendError("gallery", id, "storage_permission_not_enabled_in_app")
            }
            return activity.askPermissions(
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                false,
                PermissionContinuation(this, id, fileName, data, 0),
            )
        }
        // The write runs on a background thread once saving is allowed.
        Thread(BridgeTask(data, fileName, this, id, 0)).start()
    }

    // ---- Haptics ----
    @JavascriptInterface
    fun cancelVibrate() {
        if (!isTrustedPage(activity)) return
        // VibratorManager exists from API 31 on. Older versions use the VIBRATOR_SERVICE system
        // service directly.
        val vibrator = if (Build.VERSION.SDK_INT >= 31) {
            (activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        vibrator.cancel()
    }

    // ---- Device ----
    @JavascriptInterface
    fun getScreenBrightness(): Int = runCatching {
        // Returns -1 when the gate fails or the setting cannot be read. Otherwise it returns the
        // raw system brightness value.
        if (!isTrustedPage(activity)) {
            -1
        } else {
            Settings.System.getInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        }
    }.getOrDefault(-1)

    // ---- Scheduled notifications ----
    @JavascriptInterface
    fun cancelAllNotifications() {
        if (!isTrustedPage(activity)) return
        // Alarm ids are the preference keys that parse as integers. Other keys are skipped.
        val alarmIds = activity.getSharedPreferences("fhta_alarms", Context.MODE_PRIVATE).all.keys
            .mapNotNull { it.toIntOrNull() }
        for (alarmId in alarmIds) {
            activity.cancelAlarm(alarmId)
        }
        // Cleared only after every alarm is cancelled, because the ids come from these same
        // preferences.
        activity.getSharedPreferences("fhta_alarms", Context.MODE_PRIVATE).edit().clear().apply()
        (activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
    }

    // ---- Scanner ----
    @JavascriptInterface
    fun scanCode(id: String, formatsJson: String, torch: Boolean) =
        requestCameraPermission("scan", id, DeviceActionTask(this, id, formatsJson, torch))

    /**
     * Ends a running scan with ok false and error "cancelled", as ControllerTask mode 1 does.
     * destroy passes the error "destroyed" instead.
     */
    @JavascriptInterface
    fun cancelScan() = runOnMain(ControllerTask(this, 1))

    // ---- Location ----
    @JavascriptInterface
    fun startLocationUpdates(id: String, minTimeMillis: Long, minDistanceMetres: Float) {
        // The false flag and mode 0 are handed on to LocationUpdateRequest, which registers the
        // listener on the main thread.
        if (!isTrustedPage(activity)) return
        runOnMain(LocationUpdateRequest(this, id, minTimeMillis, minDistanceMetres, false, 0))
    }

    @JavascriptInterface
    fun stopLocationUpdates() = runOnMain { removeLocationListener() }

    /**
     * Geocoding runs on a background thread and the result comes back as an event.
     */
    @JavascriptInterface
    fun getAddress(id: String, lat: Double, lng: Double) {
        if (!isTrustedPage(activity)) return
        Thread(ReverseGeocodeTask(this, id, lat, lng)).start()
    }

    // ---- NFC ----
    @JavascriptInterface
    fun nfcStatus(): String {
        // Returns an empty string when the gate fails.
        if (!isTrustedPage(activity)) return ""
        return nfcController.getNfcStatus()
    }

    /**
     * The read session is started on the NFC controller's activity UI thread. Mode 5 tags the
     * SessionRunnable.
     */
    @JavascriptInterface
    fun nfcRead(id: String) {
        if (!isTrustedPage(activity)) return
        val controller = nfcController
        controller.activity.runOnUiThread(SessionRunnable(controller, id, TextTransformer(controller), 5))
    }

    @JavascriptInterface
    fun nfcWrite(id: String, recordsJson: String) {
        if (!isTrustedPage(activity)) return
        val controller = nfcController
        val nfcActivity = controller.activity
        // Records are parsed on the calling thread first. Bad JSON or a bad record posts
        // "fhta:nfc" with error "bad_records" and no write session starts.
        val message: NdefMessage = try { NfcBridge.toNdefMessage(JSONArray(recordsJson)) } catch (e: Exception) { nfcActivity.postEvent("fhta:nfc", JSONObject().put("id", id).put("ok", false).put("error", "bad_records")); return }
        val callback = ResultHandler(message, controller)
        nfcActivity.runOnUiThread(SessionRunnable(controller, id, callback, 5))
    }

    @JavascriptInterface
    fun nfcStop() = runOnMain { nfcController.cancelWithError("stopped") }

    // ---- Review ----
    @JavascriptInterface
    fun requestReview(id: String, fallbackStore: Boolean) =
        runOnMain(ReviewRequest(this, id, fallbackStore, 0))

    /**
     * Sends "camera_not_enabled_in_app" under the given session if activity.hasPermission rejects
     * CAMERA. Otherwise it asks for CAMERA, and DevicePermissionCallback runs onGranted when access is
     * granted.
     */
    fun requestCameraPermission(session: String, id: String, onGranted: () -> Any?) {
        if (!activity.hasPermission(Manifest.permission.CAMERA)) {
            return sendError(session, id, "camera_not_enabled_in_app")
        }
        activity.askPermissions(
            arrayOf(Manifest.permission.CAMERA),
            false,
            DevicePermissionCallback(this, onGranted, session, id),
        )
    }

    private fun isTrustedPage(a: MainActivity) = a.isTrustedPage()

    // ---- Lifecycle ----
    internal fun destroy() {
        // Location updates, the recorder and queued main-thread work are stopped first. The steps
        // that can throw are each wrapped in runCatching, so one failure does not skip the rest.
        removeLocationListener()
        releaseRecorder()
        mainHandler.removeCallbacksAndMessages(null)
        lastLocationListener?.let {
            runCatching {
                (activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(it)
            }
            lastLocationListener = null
        }
        // Any NFC session still waiting is failed with "destroyed".
        runCatching { nfcController.cancelWithError("destroyed") }
        runCatching {
            // stopScan is called only while the scan controller has a container, meaning a scan
            // view is showing.
            if (scanController.container != null) {
                scanController.stopScan(JSONObject().put("ok", false).put("error", "destroyed"))
            }
        }
        orientationWatcher?.stop()
        // switchBack false also leaves app layout mode and restores the web view background.
        closeCameraPreview(false)
    }

    /**
     * runOnUiThread runs the task at once when already on the UI thread and otherwise queues it.
     */
    fun runOnMain(task: () -> Any?) =
        activity.runOnUiThread(DeferredTask(this, task, 1))
}
