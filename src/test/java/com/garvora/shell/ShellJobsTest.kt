/*
 * Tests MainActivity around the page: the screen shown without a WebView, theme and algorithmic
 * darkening, lifecycle events, retry when the network returns, renderer-crash recovery, state
 * restore, deep links and Back. Each test sets config through startApp and moves the activity with
 * Robolectric's controller. The page-facing fhta: events are read through event and events.
 * loadPage and crash call the WebViewClient callbacks in the order a WebView does. The two shadow
 * classes at the end replace WebView construction and the darkening switch for the tests that list
 * them in Config.
 */
package com.garvora.shell

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Uri
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import app.bridge.Messages
import app.bridge.MessageKey
import app.bridge.WebBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/** The shell's own screens, theme, lifecycle, network, crash recovery, state, deep links and Back. */
class ShellJobsTest : AppTestSupport() {

    private val web get() = activity.webView
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    @Config(shadows = [ShadowMissingWebView::class])
    fun noWebViewScreenOpensTheWebViewListing() {
        startApp()
        // ShadowMissingWebView makes WebView construction throw, so the activity shows its own
        // screen instead.
        assertTrue(activity.noWebView)
        // With checkActivities on, starting an intent that nothing resolves fails instead of
        // succeeding silently.
        shadowOf(app).checkActivities(true)
        val listing = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview"))
        shadowOf(app.packageManager).addResolveInfoForIntent(listing, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        val column = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout
        (column.getChildAt(1) as Button).performClick()
        assertEquals(listing.data, shadowOf(activity).nextStartedActivity.data)
        assertEquals("No app can handle this action", ShadowToast.getTextOfLatestToast())
        // Back on this screen shows the press-back toast.
        activity.onBackPressed()
        assertEquals(Messages.text(MessageKey.PRESS_BACK), ShadowToast.getTextOfLatestToast())
    }

    @Test
    @Config(qualifiers = "night", shadows = [ShadowDarkeningSettings::class])
    fun forcedThemeOverridesTheDevice() {
        // Under the night qualifier, theme light stays light with darkening off, while theme auto
        // follows the device into dark.
        startApp("""{"theme":"light"}""")
        assertFalse(activity.isDarkTheme())
        assertFalse(web.settings.isAlgorithmicDarkeningAllowed)
        controller.pause().stop().destroy()
        startApp("""{"theme":"auto"}""")
        assertTrue(activity.isDarkTheme())
    }

    @Test
    @Config(qualifiers = "night", shadows = [ShadowDarkeningSettings::class])
    fun darkDeviceDarkensWebContentUnlessTurnedOff() {
        startApp("""{"theme":"auto"}""")
        assertTrue(web.settings.isAlgorithmicDarkeningAllowed)
        controller.pause().stop().destroy()
        // darkenPages false turns darkening off even with theme dark on a dark device.
        startApp("""{"theme":"dark","darkenPages":false}""")
        assertFalse(web.settings.isAlgorithmicDarkeningAllowed)
    }

    @Test
    @Config(shadows = [ShadowDarkeningSettings::class])
    fun nightModeChangeRecoloursAnAutoThemedApp() {
        startApp("""{"theme":"auto","backgroundColor":"#FFFFFF","backgroundColorDark":"#101010"}""")
        // The WebView background starts as backgroundColor; after switching to night, it becomes
        // backgroundColorDark and darkening is allowed.
        assertEquals(0xFFFFFFFF.toInt(), shadowOf(web).backgroundColor)
        RuntimeEnvironment.setQualifiers("+night")
        controller.configurationChange(Configuration(app.resources.configuration))
        assertEquals(0xFF101010.toInt(), shadowOf(web).backgroundColor)
        assertTrue(web.settings.isAlgorithmicDarkeningAllowed)
    }

    @Test
    fun lifecycleReachesThePage() {
        startApp()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // A location watch started from the page reports paused on stop and resumed on start.
        deviceBridge().startLocationUpdates("w", 0, 0f)
        idle()
        assertEquals("started", event("fhta:locationUpdate")!!.getString("status"))
        controller.pause()
        idle()
        // Pause sends fhta:pause as the newest event; resume later sends fhta:resume.
        assertEquals("fhta:pause", events().last().first)
        controller.stop()
        idle()
        assertEquals("paused", event("fhta:locationUpdate")!!.getString("status"))
        controller.start().resume()
        idle()
        assertEquals("resumed", event("fhta:locationUpdate")!!.getString("status"))
        assertEquals("fhta:resume", events().last().first)
    }

    @Test
    fun networkReturnRetriesTheFailedPage() {
        setOnline(false)
        // Offline at start, the url-mode page fails and the error page is loaded under the
        // __fhta/error base URL.
        startApp("""{"mode":"url","url":"https://example.org/app/"}""")
        assertTrue(activity.showingFailedPage)
        assertEquals("https://appassets.androidplatform.net/__fhta/error", shadowOf(web).lastLoadDataWithBaseURL.baseUrl)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // The activity has registered exactly one network callback.
        val callback = shadowOf(cm).networkCallbacks.single()
        setOnline(true)
        callback.onAvailable(cm.activeNetwork!!)
        idle()
        // The looper is advanced 700 ms before the reloaded URL is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700))
        assertTrue(event("fhta:network")!!.getBoolean("online"))
        assertEquals("https://example.org/app/", shadowOf(web).lastLoadedUrl)
        controller.pause().stop()
        // Stopping the activity unregisters the callback.
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }

    @Test
    fun rendererCrashesRecreateThenShowTheErrorPage() {
        // Both fields are static, so they are reset to keep earlier tests from counting.
        MainActivity.crashCount = 0; MainActivity.recoveryTime = 0
        startApp("""{"mode":"url","url":"https://example.org/"}""")
        loadPage("https://example.org/a")
        crash()
        // The first crash counts 1 and reloads the last page.
        assertEquals(1, MainActivity.crashCount)
        assertEquals("https://example.org/a", shadowOf(web).lastLoadedUrl)
        loadPage("https://example.org/b")
        crash()
        // A second crash shows the error page for b instead, and the count goes back to 0.
        assertTrue(activity.showingFailedPage)
        assertEquals("https://example.org/b", activity.failedUrl)
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("The page stopped responding"))
        assertEquals(0, MainActivity.crashCount)
    }

    @Test
    fun stateRestoreReopensThePageOrTheFailedUrl() {
        startApp("""{"mode":"url","url":"https://example.org/"}""")
        loadPage("https://example.org/deep")
        // After recreate, the last loaded page is opened again.
        controller.recreate()
        idle()
        assertEquals("https://example.org/deep", shadowOf(web).lastLoadedUrl)
        setOnline(false)
        // A host-lookup error records next as the failed URL. After recreate, next itself is
        // loaded, not the error page that was showing.
        web.webViewClient.onReceivedError(web, webRequest("https://example.org/next"),
            object : android.webkit.WebResourceError() {
                override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
                override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
            })
        loadPage("https://appassets.androidplatform.net/__fhta/error")
        controller.recreate()
        idle()
        assertEquals("https://example.org/next", shadowOf(web).lastLoadedUrl)
        assertEquals("https://example.org/next", activity.failedUrl)
    }

    @Test
    fun deepLinksOpenInsideTheApp() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("garvorashell://shop/item?x=1#top")).addCategory(Intent.CATEGORY_BROWSABLE)
        val app = RuntimeEnvironment.getApplication()
        // The custom scheme is browsable and resolves to MainActivity.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        controller = Robolectric.buildActivity(MainActivity::class.java, link).setup()
        idle()
        // Host, path, query and fragment of the link map onto the asset host.
        assertEquals("https://appassets.androidplatform.net/shop/item?x=1#top", shadowOf(web).lastLoadedUrl)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("garvorashell://news")))
        idle()
        assertEquals("https://appassets.androidplatform.net/news", shadowOf(web).lastLoadedUrl)
        // A deep link arriving while running also reaches the page as fhta:deeplink with the
        // original URL.
        assertEquals("garvorashell://news", event("fhta:deeplink")!!.getString("url"))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/x")))
        // A link to another https host leaves the current page loaded, while an asset-host link is
        // loaded as is.
        assertEquals("https://appassets.androidplatform.net/news", shadowOf(web).lastLoadedUrl)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://appassets.androidplatform.net/y")))
        assertEquals("https://appassets.androidplatform.net/y", shadowOf(web).lastLoadedUrl)
        // The scheme matches in either case, and true tells the WebView not to load the original
        // URL.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, webRequest("GarvoraShell://promo")))
        assertEquals("https://appassets.androidplatform.net/promo", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun backClosesOverlaysThenWalksHistoryThenExits() {
        startApp("""{"nav":{"toolbar":{"enabled":true},"drawer":{"enabled":true,"items":[{"label":"A","url":"/a"}]}}}""")
        loadPage("https://appassets.androidplatform.net/a")
        loadPage("https://appassets.androidplatform.net/b")
        ((activity.root.getChildAt(1) as ViewGroup).getChildAt(0)).performClick()
        idle()
        // Back handles, in turn: the drawer, then the custom view through its hide callback, then
        // fhta:back while interception is on. After that it steps back in history, then shows the
        // press-back toast, and only the next press finishes.
        activity.onBackPressed()
        idle()
        assertEquals(android.view.View.GONE, activity.chrome.drawerScrim!!.visibility)
        var hidden = false
        activity.chromeClient.onShowCustomView(android.view.View(activity)) { hidden = true }
        activity.onBackPressed()
        assertTrue(hidden)
        (shadowOf(web).getJavascriptInterface("AndroidApp") as WebBridge).interceptBack(true)
        activity.onBackPressed()
        assertEquals("fhta:back", events().last().first)
        activity.backIntercepted = false
        activity.onBackPressed()
        assertEquals("https://appassets.androidplatform.net/a", web.url)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        assertEquals(Messages.text(MessageKey.PRESS_BACK), ShadowToast.getTextOfLatestToast())
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    private fun deviceBridge() = shadowOf(web).getJavascriptInterface("AndroidAppExt") as app.bridge.DeviceBridge

    /** The WebView reports a page load to the app's client, as a real WebView does. */
    private fun loadPage(url: String) {
        // History is pushed before the callbacks, so web.url and Back see the page.
        shadowOf(web).pushEntryToHistory(url)
        web.webViewClient.onPageStarted(web, url, null)
        web.webViewClient.onPageFinished(web, url)
        idle()
    }

    private fun crash() {
        web.webViewClient.onRenderProcessGone(web, object : RenderProcessGoneDetail() {
            // didCrash true reports a renderer crash rather than a kill by the system.
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        idle()
    }
}

/** A phone without Android System WebView: creating one fails. */
@Implements(WebView::class)
class ShadowMissingWebView : org.robolectric.shadows.ShadowWebView() {
    @Implementation
    protected fun __constructor__(context: Context, attrs: android.util.AttributeSet?, defStyleAttr: Int) {
        // Throwing here makes every WebView creation fail in tests that list this shadow.
        throw IllegalStateException("No WebView installed")
    }
}

/** The WebView's settings keep the algorithmic-darkening switch (Robolectric's settings drop it). */
@Implements(android.webkit.WebSettings::class)
class ShadowDarkeningSettings {
    /**
     * Starts false, as on a fresh settings object.
     */
    private var darkening = false

    @Implementation
    fun setAlgorithmicDarkeningAllowed(allow: Boolean) { darkening = allow }

    @Implementation
    fun isAlgorithmicDarkeningAllowed() = darkening
}
