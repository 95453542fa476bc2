package com.garvora.shell

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** Base of the job tests: starts MainActivity as Android does, with a config the test gives, and reads the page events. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowConfigAssets::class, ShadowRecordingWebView::class, ShadowServiceWorkerController::class])
abstract class AppTestSupport {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    @Before
    fun resetShadows() {
        ShadowConfigAssets.config = null
        ShadowConfigAssets.missing = false
        ShadowConfigAssets.files.clear()
        ShadowRecordingWebView.scripts.clear()
        setOnline(true)
    }


    @After
    fun closeApp() {
        if (::controller.isInitialized) runCatching { controller.pause().stop().destroy() }
    }

    /** Starts the app with [config] as its config.json (null = the shipped one). */
    fun startApp(config: String? = null): MainActivity {
        config?.let { ShadowConfigAssets.config = it }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return activity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The page events sent so far, in order: event name to its data. */
    fun events(): List<Pair<String, JSONObject>> = ShadowRecordingWebView.scripts.mapNotNull {
        EVENT.matchEntire(it)?.let { m -> m.groupValues[1] to JSONObject(m.groupValues[2]) }
    }

    fun event(name: String): JSONObject? = events().lastOrNull { it.first == name }?.second

    /** The page event [name] that matches [test], once a worker thread has sent it. */
    fun await(name: String, test: (JSONObject) -> Boolean = { true }): JSONObject {
        repeat(500) {
            idle()
            events().lastOrNull { it.first == name && test(it.second) }?.let { return it.second }
            Thread.sleep(20)
        }
        throw AssertionError("no $name in ${events()}")
    }

    /** Answers the app's last permission request the way the system dialog does: all granted or all denied. */
    fun answerPermissions(grant: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        if (grant) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val results = IntArray(request.requestedPermissions.size) { if (grant) 0 else -1 }
        val data = android.content.Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, android.app.Activity.RESULT_OK, data)
        idle()
    }

    companion object {
        private val EVENT = Regex("window\\.dispatchEvent\\(new CustomEvent\\(\"([^\"]+)\",\\{detail:(.*)\\}\\)\\)", RegexOption.DOT_MATCHES_ALL)
    }
}

/** A request as the WebView hands it to shouldInterceptRequest. */
fun webRequest(url: String, method: String = "GET", headers: Map<String, String> = emptyMap(), mainFrame: Boolean = true, gesture: Boolean = false) =
    object : android.webkit.WebResourceRequest {
        override fun getUrl(): android.net.Uri = android.net.Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = gesture
        override fun getMethod() = method
        override fun getRequestHeaders() = headers
    }

/** The device's network: with or without an internet connection. */
fun setOnline(online: Boolean) {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}
