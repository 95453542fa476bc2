/*
 * Connects a WebView's page events to the hosting activity. Titles and load progress update the
 * activity's chrome and progress bar, console output goes to logcat, and JavaScript alert, confirm
 * and prompt calls become modal dialogs. Popups, fullscreen custom views, web permission requests,
 * geolocation and file choosing go through state kept on the activity (customView,
 * customViewCallback, fileChooserCallback, cameraOutputUri) and through its askPermissions
 * helper, whose grant map decides the answer sent back to the page. Every JavaScript dialog path
 * ends by confirming or cancelling its result, and a finishing activity cancels at once.
 */
package app.bridge

import android.Manifest
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Message
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import com.garvora.shell.MainActivity
import app.shell.*
import java.io.File

class ShellChromeClient(val activity: MainActivity) : WebChromeClient() {

    override fun onReceivedTitle(view: WebView, title: String?) {
        // A null or blank title keeps the previous activity title, but the chrome is still updated
        // with the raw title and the back-navigation state.
        if (title.isNullOrBlank().not()) activity.title = title
        activity.chrome.applyState(view.url, title, view.canGoBack())
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        // The config flag defaults to true when absent, so the bar tracks progress unless the key
        // is false; at 100 the bar is hidden, and nothing here shows it again.
        if (activity.config.json.optBoolean("progressBar", true)) {
            activity.progress.progress = newProgress
            if (newProgress >= 100) activity.progress.visibility = View.GONE
        }
    }

    override fun onConsoleMessage(m: ConsoleMessage): Boolean {
        // Only ERROR-level console messages log at Log.ERROR; warnings, info and the rest go to
        // DEBUG. Returning true marks the message as handled.
        val level = if (m.messageLevel() == ConsoleMessage.MessageLevel.ERROR) android.util.Log.ERROR else android.util.Log.DEBUG
        Log.println(level, "FHTA-Web", """${m.message()} (${m.sourceId()}:${m.lineNumber()})""")
        return true
    }

    override fun onJsAlert(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
        // A dialog can't be shown on a finishing or destroyed activity, so the script's call is
        // cancelled at once rather than left waiting for a result.
        if (activity.isFinishing || activity.isDestroyed) {
            result.cancel(); return true
        }
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
            .show()
        return true
    }

    override fun onJsConfirm(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
        if (activity.isFinishing || activity.isDestroyed) {
            result.cancel(); return true
        }
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
            .setNegativeButton(android.R.string.cancel) { _, _ -> result.cancel() }
            .show()
        return true
    }

    override fun onJsPrompt(
        view: WebView, url: String?, message: String?, defaultValue: String?, result: JsPromptResult
    ): Boolean {
        if (activity.isFinishing || activity.isDestroyed) {
            result.cancel(); return true
        }
        // The field starts with the page's default value; OK confirms with whatever text it holds
        // then, which may be empty, and Cancel cancels the prompt.
        val input = EditText(activity).apply { setText(defaultValue) }
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setView(input)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm(input.text.toString()) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> result.cancel() }
            .show()
        return true
    }

    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        // Popups that no user gesture triggered are refused by returning false.
        if (!isUserGesture) return false
        // A WebView that cannot be created simply refuses the popup
        val child = runCatching { WebView(activity) }.getOrNull() ?: return false
        // The child WebView gets its own clients and is handed back through the message's
        // transport; sending the message lets WebView load the new window into it.
        child.webViewClient = ShellWebViewClient(activity, 0)
        child.webChromeClient = WindowCloseClient()
        (resultMsg.obj as WebView.WebViewTransport).webView = child
        resultMsg.sendToTarget()
        return true
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        // Requests from origins that isAppUrl rejects are denied outright; this deny, like every
        // grant or deny below, is posted to the UI thread.
        if (!activity.isAppUrl(request.origin?.toString())) {
            activity.runOnUiThread { request.deny() }
            return
        }
        val androidPerms = mutableListOf<String>()
        val webPerms = mutableListOf<String>()
        // Audio and video are offered only when hasPermission accepts RECORD_AUDIO or CAMERA;
        // protected media ID needs no Android permission, and any other resource is dropped.
        // Example: a request for audio and video where only CAMERA qualifies can grant just video
        // capture.
        for (resource in request.resources) when (resource) {
            PermissionRequest.RESOURCE_AUDIO_CAPTURE -> if (activity.hasPermission(Manifest.permission.RECORD_AUDIO)) {
                androidPerms += Manifest.permission.RECORD_AUDIO; webPerms += resource
            }
            PermissionRequest.RESOURCE_VIDEO_CAPTURE -> if (activity.hasPermission(Manifest.permission.CAMERA)) {
                androidPerms += Manifest.permission.CAMERA; webPerms += resource
            }
            PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID -> webPerms += resource
        }
        // If no resource qualifies, the whole request is denied.
        if (webPerms.isEmpty()) {
            activity.runOnUiThread { request.deny() }
            return
        }
        activity.runOnUiThread {
            // The grant needs every requested Android permission to come back true; when only
            // protected media was asked for, androidPerms is empty, all() is true and the grant
            // goes through.
            activity.askPermissions(androidPerms.toTypedArray(), false) { grants ->
                if (grants) request.grant(webPerms.toTypedArray()) else request.deny()
            }
        }
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
        val androidPerms = mutableListOf<String>()
        val locationPerms = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Fine and coarse location are the candidates that hasPermission accepts; if neither
        // qualifies, or the origin isn't an app URL, location is refused.
        for (p in locationPerms) if (activity.hasPermission(p)) androidPerms += p
        if (androidPerms.isEmpty() || !activity.isAppUrl(origin)) {
            callback.invoke(origin, false, false); return
        }
        // Either fine or coarse being granted allows location; the final false means the decision
        // isn't retained, so later requests ask again.
        activity.askPermissions(androidPerms.toTypedArray(), true) { grants ->
            callback.invoke(origin, grants, false)
        }
    }

    override fun onShowCustomView(view: View, cb: CustomViewCallback) {
        // Only one custom view can show at a time; a second one is dismissed at once through its
        // own callback.
        if (activity.customView != null) {
            cb.onCustomViewHidden(); return
        }
        activity.customView = view
        activity.customViewCallback = cb
        val decor = activity.window.decorView as ViewGroup
        // The view is added to the decor view at MATCH_PARENT (-1) in both directions, covering
        // the whole window, with an opaque black background.
        decor.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        view.setBackgroundColor(0xff000000.toInt())
        activity.applyImmersiveMode()
    }

    override fun onHideCustomView() {
        // Nothing happens when no custom view is showing; otherwise the view is removed, its
        // stored callback is told, and both fields are cleared.
        val v = activity.customView ?: return
        val decor = activity.window.decorView as ViewGroup
        decor.removeView(v)
        activity.customView = null
        activity.customViewCallback?.onCustomViewHidden()
        activity.customViewCallback = null
        activity.applyImmersiveMode()
    }

    override fun onShowFileChooser(
        view: WebView, callback: ValueCallback<Array<Uri?>>, params: FileChooserParams
    ): Boolean {
        // A still-pending earlier chooser callback is answered with null first, then the new
        // callback becomes the one the activity resolves with the chosen files.
        activity.fileChooserCallback?.onReceiveValue(null)
        activity.fileChooserCallback = callback as ValueCallback<Array<Uri>>
        val accept = params.acceptTypes.filter { it.isNotBlank() }
        val acceptList = accept.flatMap { it.split(',').map(String::trim) }.map { if (it.startsWith(".")) {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.substring(1.coerceAtMost(it.length)))
        } else {
            it
        } ?: "*/*" }
        val pickIntent = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).apply {
            type = acceptList.singleOrNull() ?: "*/*"
            if (acceptList.size > 1) putExtra(Intent.EXTRA_MIME_TYPES, acceptList.toTypedArray())
            if (params.mode == FileChooserParams.MODE_OPEN_MULTIPLE) putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        val cameraIntents = ArrayList<Intent>()
        activity.cameraOutputUri = null
        if (activity.hasPermission(Manifest.permission.CAMERA) && (acceptList.isEmpty() || acceptList.any {
                it.startsWith("image/") || it == "*/*"
            } || acceptList.any { it.startsWith("video/") })) {
            val acceptsImage = acceptList.isEmpty() || acceptList.any { it.startsWith("image/") || it == "*/*" }
            val acceptsVideo = acceptList.isNotEmpty() && acceptList.any { it.startsWith("video/") }
            val ext = if (acceptsVideo && !acceptsImage) "mp4" else "jpg"
            // The timestamped file in the shared directory is the capture target; its URI goes to
            // the camera app with read and write grants, and clipData carries the URI so the
            // grants apply to it.
            val out = File(sharedCacheDir(activity), "capture_" + System.currentTimeMillis() + "." + ext)
            val uri = fileContentUri(activity, out)
            val intent = Intent(
                if (ext == "mp4") MediaStore.ACTION_VIDEO_CAPTURE else MediaStore.ACTION_IMAGE_CAPTURE
            ).putExtra(MediaStore.EXTRA_OUTPUT, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            intent.clipData = ClipData.newRawUri("", uri)
            // cameraOutputUri is set only if some app handles the capture intent, so a non-null
            // value means the chooser offers the camera.
            if (intent.resolveActivity(activity.packageManager) != null) {
                cameraIntents += intent
                activity.cameraOutputUri = uri
            }
        }
        val chooser = Intent.createChooser(pickIntent, "Choose file")
        if (cameraIntents.isNotEmpty()) chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toTypedArray())
        // start runs directly when no camera grant is needed; otherwise it is handed to
        // PermissionContinuation along with the permission request.
        val start = IntentTask(activity, params, cameraIntents, chooser, 2)

        // A camera capture target needs the runtime camera grant before the chooser opens
        if (activity.cameraOutputUri != null && activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) activity.askPermissions(
            arrayOf(Manifest.permission.CAMERA), false, PermissionContinuation(chooser, cameraIntents, activity, start, 2)
        ) else start.invoke()
        // Returning true tells WebView that the callback will be resolved later through the
        // activity.
        return true
    }
}
