/*
 * Runs three device-bridge actions from one class, picked by kind: kind 0 opens a full-screen
 * barcode scanner over the activity, kind 1 launches the system document picker, and kind 2
 * handles a finished review request in onComplete. The secondary constructors fix kind and store each
 * caller's arguments in the shared target, payload, flag and text fields. Those fields mean
 * something different for each kind, so invoke and onComplete read them back by position. Scanner and
 * picker results arrive later through the callbacks handed to the camera and to launchForResult.
 * The review path either launches the review dialog or falls back to the store and posts an
 * fhta:review event.
 */
package app.bridge

import android.content.Intent
import android.os.Handler
import com.google.android.gms.tasks.Task
import com.garvora.shell.MainActivity
import com.google.android.play.core.common.PlayCoreDialogWrapperActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.DecodeHintType
import org.json.JSONObject
import java.util.ArrayList
import java.util.EnumMap

class DeviceActionTask private constructor(
    val kind: Int,
    val target: Any,
    val payload: Any,
    val flag: Boolean,
    val text: String,
) : () -> Any, com.google.android.gms.tasks.OnCompleteListener<com.google.android.play.core.review.ReviewInfo> {

    /**
     * Kind 2 is read only by onComplete, which takes the review flow, activity, openStore and id back out
     * of target, payload, flag and text.
     */
    constructor(reviewFlow: com.google.android.play.core.review.ReviewManager, activity: MainActivity, openStore: Boolean, id: String) : this(2, reviewFlow, activity, openStore, id)
    /**
     * Kind 0 keeps formatsJson in payload and requestId in text, the reverse of the parameter
     * order.
     */
    constructor(bridge: DeviceBridge, requestId: String, formatsJson: String, torch: Boolean) : this(0, bridge, formatsJson, torch, requestId)
    /**
     * Kind 1 keeps callbackId in payload and the accept string in text.
     */
    constructor(bridge: DeviceBridge, accept: String, allowMultiple: Boolean, callbackId: String) : this(1, bridge, callbackId, allowMultiple, accept)

    override fun invoke(): Any {
        when (kind) {
            0 -> {
                val bridge = target as DeviceBridge
                val requestId = text
                val formatsJson = payload as String
                val torch = flag
                // Does nothing when the bridge activity is no longer alive, so no overlay is
                // attached to a finished window.
                if (!bridge.activity.isTrustedPage()) return Unit
                val scanner = bridge.scanController
                // A scan that is already showing is stopped first with ok false and error
                // replaced, so the earlier request gets an answer before its state is overwritten.
                if (scanner.container != null) scanner.stopScan(JSONObject().put("ok", false).put("error", "replaced"))
                scanner.cancelled = false
                scanner.requestId = requestId
                scanner.cancelled = false
                scanner.running = false
                scanner.frameCount = 0
                // Decode hints: always TRY_HARDER, plus POSSIBLE_FORMATS when the format list is not empty.
                val reader = com.google.zxing.MultiFormatReader()
                // Returns null only when the string is not a JSON array; names are uppercased and
                // unknown ones dropped, so ["qr_code","foo"] gives [QR_CODE].
                fun readFormats(json: String?): Collection<BarcodeFormat>? {
                    val arr = runCatching { org.json.JSONArray(json) }.getOrNull() ?: return null
                    val out = ArrayList<BarcodeFormat>()
                    for (j in 0 until arr.length()) {
                        val f = runCatching {
                            BarcodeFormat.valueOf(arr.getString(j).uppercase())
                        }.getOrNull()
                        if (f != null) out += f
                    }
                    return out
                }
                val hints = EnumMap<DecodeHintType, Any>(DecodeHintType::class.java)
                hints[DecodeHintType.TRY_HARDER] = true
                // Unparsable or empty lists leave POSSIBLE_FORMATS unset, so the reader is not
                // limited to particular formats.
                val formats = readFormats(formatsJson) ?: emptyList()
                if (formats.isNotEmpty()) hints[DecodeHintType.POSSIBLE_FORMATS] = formats
                reader.setHints(hints)
                scanner.reader = reader
                // Work submitted to scanner.executor runs one task at a time on a thread from
                // ZxingThreadFactory.
                scanner.executor = java.util.concurrent.Executors.newSingleThreadExecutor(ZxingThreadFactory())
                // Full-screen black overlay host
                val rootDecor = scanner.activity.window.decorView as android.view.ViewGroup
                // The frame size is the decor view's size at this moment, and it is 0 by 0 if the
                // window has not been laid out yet.
                scanner.frameWidth = rootDecor.width; scanner.frameHeight = rootDecor.height
                val container = android.widget.FrameLayout(scanner.activity).apply {
                    setBackgroundColor(android.graphics.Color.BLACK)
                    isClickable = true
                }
                // LayoutParams(-1, -1) is MATCH_PARENT both ways, so the black clickable container
                // covers the whole window and takes touches meant for the page beneath.
                rootDecor.addView(container, android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT))
                scanner.container = container
                val camera = CameraController(scanner.activity).also { scanner.camera = it }
                camera.callback = PermissionCallback(scanner, requestId, 0)
                // Permission results go to PermissionCallback and preview readiness to
                // ScanOrPickCallback, both tied to this scanner and request.
                camera.setTorch(torch)
                camera.openPreview(container, false, 0, 0, 0, 0, ScanFrameAnalyzer(scanner, requestId, 0), onPreviewReady = ScanOrPickCallback(scanner, container, 0))
                return Unit
            }
            else -> {
                val bridge = target as DeviceBridge; val accept = text; val allowMultiple = flag; val callbackId = payload as String
                val activity = bridge.activity
                if (!activity.isTrustedPage()) return Unit
                val mimes = accept.split(',').map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty { listOf("*/*") }
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(if (mimes.size == 1) mimes[0] else "*/*")
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
                if (mimes.size > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES, mimes.toTypedArray())
                // The picked documents come back through ScanOrPickCallback in mode 1 with
                // callbackId.
                activity.launchForResult(intent, ScanOrPickCallback(bridge, callbackId, 1))
                return Unit
            }
        }
    }

    override fun onComplete(req: Task<com.google.android.play.core.review.ReviewInfo>) {
        val reviewFlow = target as com.google.android.play.core.review.ReviewManager
        val activity = payload as MainActivity
        val openStore = flag
        val id = text
        // The check on req runs while holding req's own lock; only when it passes is the review
        // flow launched, otherwise the store fallback below runs.
        if (req.isSuccessful) {
            val reviewInfo = req.result
            // The library launches the review flow for reviewInfo; FakeReviewManager completes at once.
            val launchTask: Task<Void> = reviewFlow.launchReviewFlow(activity, reviewInfo)
            // ToggleOrToast receives the outcome along with id; returning here skips the store
            // fallback and the unavailable event.
            launchTask.addOnCompleteListener(ToggleOrToast(activity, id, 1))
            return
        }

        var openedStore = false
        // When openStore is false, openedStore stays false, so the event reports that nothing was
        // opened.
        if (openStore) {
            // Play Store app first, the store web page when no app takes the intent.
            val marketIntent = Intent(
                Intent.ACTION_VIEW,
                android.net.Uri.parse("market://details?id=" + activity.packageName)
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                activity.startActivity(marketIntent)
                openedStore = true
            } catch (e: Exception) { openedStore = false }
            // If the market intent fails to start, the web page is opened through openExternalUrl,
            // and openedStore is reported true whether or not that call succeeds.
            if (!openedStore) {
                activity.openExternalUrl(
                    "https://play.google.com/store/apps/details?id=" + activity.packageName
                )
                openedStore = true
            }
        }

        // Every fallback outcome posts ok false with error unavailable; only openedStore varies.
        val result = JSONObject().put("id", id).put("ok", false).put("error", "unavailable").put("openedStore", openedStore)
        activity.postEvent("fhta:review", result)
    }
}
