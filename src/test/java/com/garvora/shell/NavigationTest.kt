/*
 * Checks how the shell's WebViewClient and WebChromeClient route links, show error pages, time out
 * slow pages, drive the progress bar, react to pull-down and edge-swipe gestures, retry failed
 * pages, and handle popups and downloads. Tests call the client callbacks directly with requests
 * from webRequest. They read the outcome from Robolectric shadows: the last loaded URL, the last
 * loadDataWithBaseURL, started intents, toasts, and scripts recorded by ShadowRecordingWebView. An
 * error page is recognised only by its base URL under /__fhta/error on the asset host.
 */
package com.garvora.shell

import android.app.DownloadManager
import android.content.Intent
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebView
import app.bridge.WebBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Link routing, error pages, page timeout, progress bar, pull to refresh and swipe, reload, popups, downloads. */
class NavigationTest : AppTestSupport() {
    /**
     * The in-app origin; URLs on it stay inside the WebView.
     */
    private val host = "https://appassets.androidplatform.net"
    private val web: WebView get() = activity.webView

    /**
     * False means the WebView loads the URL itself. True means the shell took it: it opened it
     * elsewhere, loaded a rewritten URL, or dropped it.
     */
    private fun route(url: String, mainFrame: Boolean = true, gesture: Boolean = false) =
        web.webViewClient.shouldOverrideUrlLoading(web, webRequest(url, mainFrame = mainFrame, gesture = gesture))

    /**
     * Pops the next queued started intent, so each call consumes one; null means nothing was
     * launched since the previous call.
     */
    private fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    private fun error(code: Int, text: String) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription(): CharSequence = text
    }

    /**
     * Returns the page data only when the latest data load used the error base URL, so other data
     * loads are not taken for an error page.
     */
    private fun errorPage(): String? = shadowOf(web).lastLoadDataWithBaseURL
        ?.takeIf { it.baseUrl == "$host/__fhta/error" }?.data

    @Test
    fun linksStayInAppOrLeaveIt() {
        startApp("""{"scheme":"myapp"}""")
        // In-app pages, subframe loads of any host and blob URLs all return false and load
        // normally.
        assertFalse(route("$host/about"))
        assertFalse(route("https://ads.example/frame", mainFrame = false))
        assertFalse(route("blob:$host/1"))
        // A foreign https URL in the main frame is handed to a browsable ACTION_VIEW intent.
        assertTrue(route("https://example.org/page"))
        nextStarted()!!.let {
            assertEquals(Intent.ACTION_VIEW to "https://example.org/page", it.action to it.dataString)
            assertTrue(it.hasCategory(Intent.CATEGORY_BROWSABLE))
        }
        // The app's own scheme opens inside; other schemes leave only on a user's tap.
        assertTrue(route("myapp://shop/item?x=1"))
        assertEquals("$host/shop/item?x=1", shadowOf(web).lastLoadedUrl)
        assertTrue(route("mailto:a@example.org"))
        // Without a user gesture the mailto link is consumed but nothing is started.
        assertNull(nextStarted())
        assertTrue(route("mailto:a@example.org", gesture = true))
        assertEquals("mailto:a@example.org", nextStarted()!!.dataString)
        // A data: page in the main frame is saved as a file instead of shown.
        assertFalse(route("data:text/html,<p>x</p>", mainFrame = false))
        assertTrue(route("data:text/plain,hi"))
        // The save happens asynchronously, so the test waits for the fhta:saved event before
        // reading it.
        await("fhta:saved")
        assertTrue(event("fhta:saved")!!.getBoolean("ok"))
    }

    @Test
    fun intentLinksFallBackWhenNoAppTakesThem() {
        startApp("""{"mode":"url","url":"https://example.org/"}""")
        // With checkActivities(true), Robolectric makes startActivity throw when no activity
        // resolves the intent, which sends the shell down its fallback paths.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(route("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fscan;end", gesture = true))
        // The percent-encoded S.browser_fallback_url is decoded and loaded in the WebView.
        assertEquals("https://example.org/scan", shadowOf(web).lastLoadedUrl)
        assertTrue(route("intent://scan/#Intent;scheme=zxing;end", gesture = true))
        // With no fallback URL and no handler, the user only sees a toast.
        assertEquals("No app can handle this", ShadowToast.getTextOfLatestToast())
        // A named app that is not installed is looked up in the store.
        assertTrue(route("intent://scan/#Intent;scheme=zxing;package=com.example.scan;end", gesture = true))
        // The store lookup for the named package cannot be handled either here, which gives the
        // differently worded toast.
        assertEquals("No app can handle this action", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun failedLoadsShowTheirErrorPage() {
        startApp("""{"mode":"url","url":"https://example.org/"}""")
        val client = web.webViewClient
        client.onReceivedError(web, webRequest("https://example.org/img.png", mainFrame = false), error(-2, "net::ERR_NAME_NOT_RESOLVED"))
        // A failed subresource such as an image does not replace the page.
        assertNull(errorPage())
        client.onReceivedError(web, webRequest("https://example.org/"), error(-2, "net::ERR_NAME_NOT_RESOLVED"))
        // The generic page shows the error description in <small> and a Try again button that uses
        // AndroidApp.reload when the bridge exists and history.back otherwise.
        errorPage()!!.let {
            assertTrue(it.contains("<h1>Something went wrong</h1>") && it.contains("<small>net::ERR_NAME_NOT_RESOLVED</small>"))
            assertTrue(it.contains("onclick=\"window.AndroidApp ? AndroidApp.reload() : history.back()\">Try again</button>"))
        }
        setOnline(false)
        client.onReceivedError(web, webRequest("https://example.org/"), error(-6, "net::ERR_CONNECTION_REFUSED"))
        // Being offline changes the heading, whatever the error code.
        assertTrue(errorPage()!!.contains("<h1>You are offline</h1>"))
        client.onReceivedHttpError(web, webRequest("https://example.org/a"), WebResourceResponse("text/html", "utf-8", 503, "Service Unavailable", null, null))
        // HTTP errors on the main frame show the status code and reason phrase.
        assertTrue(errorPage()!!.contains("<small>HTTP 503 Service Unavailable</small>"))
        client.onPageStarted(web, "https://bad.example/", null)
        // The handler only records cancel(), and the assertion below requires the shell to cancel
        // rather than proceed.
        val ssl = object : SslErrorHandler() { var cancelled = false; override fun cancel() { cancelled = true } }
        client.onReceivedSslError(web, ssl, SslError(SslError.SSL_UNTRUSTED, SslCertificate("a", "b", "c", "d"), "https://bad.example"))
        assertTrue(ssl.cancelled)
        assertTrue(errorPage()!!.contains("<h1>Connection not secure</h1>"))
        // failedUrl takes the SslError's URL, which has no trailing slash, and not the URL passed
        // to onPageStarted.
        assertEquals("https://bad.example", activity.failedUrl)
    }

    @Test
    fun errorPagesCanBeTurnedOff() {
        // "offlinePage":false turns every error page off.
        startApp("""{"mode":"url","url":"https://example.org/","offlinePage":false}""")
        web.webViewClient.onReceivedError(web, webRequest("https://example.org/"), error(-2, "x"))
        assertNull(errorPage())
    }

    @Test
    fun slowPageTimesOutUnlessItCommits() {
        startApp("""{"mode":"url","url":"https://example.org/","pageTimeoutMs":1000}""")
        val client = web.webViewClient
        client.onPageStarted(web, "https://example.org/fast", null)
        // Once the page becomes visible its timer is cancelled, so idling 2 s past the 1000 ms
        // limit shows nothing.
        client.onPageCommitVisible(web, "https://example.org/fast")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(errorPage())
        // Without a commit, the timer fires and shows the ERR_TIMED_OUT page for the slow URL.
        client.onPageStarted(web, "https://example.org/slow", null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(errorPage()!!.contains("<h1>The page is taking too long</h1><p>The server did not respond in time. Please try again.<br><small>net::ERR_TIMED_OUT</small>"))
        assertEquals("https://example.org/slow", activity.failedUrl)
    }

    @Test
    fun progressBarFollowsTheLoad() {
        startApp()
        val bar = activity.progress
        web.webViewClient.onPageStarted(web, "$host/", null)
        // The bar starts at 5 so that it is visible before the first progress callback arrives.
        assertEquals(View.VISIBLE to 5, bar.visibility to bar.progress)
        shadowOf(web).webChromeClient.onProgressChanged(web, 60)
        assertEquals(View.VISIBLE to 60, bar.visibility to bar.progress)
        shadowOf(web).webChromeClient.onProgressChanged(web, 100)
        assertEquals(View.GONE, bar.visibility)
        web.webViewClient.onPageStarted(web, "$host/", null)
        // onPageFinished also leaves the bar hidden, even when progress never reached 100.
        web.webViewClient.onPageFinished(web, "$host/")
        assertEquals(View.GONE, bar.visibility)
    }

    private fun touch(action: Int, x: Float, y: Float) {
        // Down time and event time are the same and there is a single pointer, so the gesture code
        // sees positions only.
        val now = SystemClock.uptimeMillis()
        web.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    @Test
    fun pullDownReloadsAndEdgeSwipeGoesBack() {
        startApp("""{"swipeNavigation":true}""")
        // The pull distance is 200 dp converted to pixels for this display.
        val pull = activity.toPx(200).toFloat()
        // A touch near the top that moves down half the distance already shows the spinner.
        touch(MotionEvent.ACTION_DOWN, 100f, 10f)
        touch(MotionEvent.ACTION_MOVE, 100f, 10f + pull / 2)
        assertEquals(View.VISIBLE, activity.refreshSpinner.visibility)
        // Releasing after the full distance starts refreshing and reloads exactly once.
        touch(MotionEvent.ACTION_UP, 100f, 10f + pull)
        assertTrue(activity.refreshSpinner.refreshing)
        assertEquals(1, shadowOf(web).reloadInvocations)
        // No page finish is reported, yet within 4 s the spinner stops and hides by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertFalse(activity.refreshSpinner.refreshing)
        assertEquals(View.GONE, activity.refreshSpinner.visibility)
        shadowOf(web).setCanGoBack(true)
        // A horizontal swipe from x = 2 at the left edge, covering the pull distance, goes back
        // one page, and the reload count stays 1, so the swipe did not also count as a pull.
        touch(MotionEvent.ACTION_DOWN, 2f, 300f)
        touch(MotionEvent.ACTION_UP, 2f + pull, 300f)
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test
    fun reloadRetriesTheFailedPage() {
        startApp("""{"mode":"url","url":"https://example.org/"}""")
        val bridge = shadowOf(web).getJavascriptInterface("AndroidApp") as WebBridge
        // With no failed page recorded, reload() calls WebView.reload.
        bridge.reload()
        idle()
        assertEquals(1, shadowOf(web).reloadInvocations)
        // A main-frame error on /a records it as the failed page.
        web.webViewClient.onReceivedError(web, webRequest("https://example.org/a"), error(-2, "x"))
        setOnline(false)
        // While offline the retry only shows a toast.
        bridge.reload()
        idle()
        assertEquals("You are offline", ShadowToast.getTextOfLatestToast())
        setOnline(true)
        // Once online, the retry loads the failed URL directly instead of calling reload, which
        // leaves the reload count at 1 and clears showingFailedPage.
        bridge.reload()
        idle()
        assertEquals("https://example.org/a", shadowOf(web).lastLoadedUrl)
        assertFalse(activity.showingFailedPage)
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    /**
     * onCreateWindow expects a message carrying a WebViewTransport; this returns null when the
     * chrome client refuses the window, or else the WebView it placed in the transport.
     */
    private fun popup(gesture: Boolean): WebView? {
        val msg = Message.obtain(Handler(Looper.getMainLooper()))
        msg.obj = web.WebViewTransport()
        if (!shadowOf(web).webChromeClient.onCreateWindow(web, false, gesture, msg)) return null
        return (msg.obj as WebView.WebViewTransport).webView
    }

    @Test
    fun popupsOpenTheirFirstLinkAndClose() {
        startApp()
        // Popups opened without a user gesture are refused.
        assertNull(popup(gesture = false))
        // The popup's first in-app link loads in the main WebView, and the popup is destroyed.
        val inApp = popup(gesture = true)!!
        assertTrue(inApp.webViewClient.shouldOverrideUrlLoading(inApp, webRequest("$host/help")))
        assertEquals("$host/help", shadowOf(web).lastLoadedUrl)
        assertTrue(shadowOf(inApp).wasDestroyCalled())
        val outside = popup(gesture = true)!!
        // A foreign link from a popup opens outside the app and still destroys the popup.
        outside.webViewClient.shouldOverrideUrlLoading(outside, webRequest("https://example.org/x", gesture = true))
        assertEquals("https://example.org/x", nextStarted()!!.dataString)
        assertTrue(shadowOf(outside).wasDestroyCalled())
    }


    @Test
    fun downloadsAreSavedOrQueued() {
        // Files under the www asset folder are served at the asset host root, so this one is at
        // $host/files/guide.txt.
        ShadowConfigAssets.files["www/files/guide.txt"] = "guide".toByteArray()
        startApp()
        val downloads = shadowOf(web).downloadListener
        // The system cannot download a blob URL, so the shell injects a script that fetches the
        // blob inside the page and passes it to saveBase64File, using the file name from
        // Content-Disposition.
        downloads.onDownloadStart("blob:$host/5f0c", "UA", "attachment; filename=\"report.csv\"", "text/csv", 9)
        assertTrue(ShadowRecordingWebView.scripts.last().contains("fetch(${JSONObject.quote("blob:$host/5f0c")})"))
        assertTrue(ShadowRecordingWebView.scripts.last().contains("AndroidApp.saveBase64File(\"report.csv\""))
        // A data URL is decoded and saved directly, and a "Saved: " toast confirms it.
        downloads.onDownloadStart("data:text/plain;base64,aGVsbG8=", "UA", null, "text/plain", 5)
        await("fhta:saved")
        assertTrue(event("fhta:saved")!!.getBoolean("ok"))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved: "))
        // Clearing the recorded scripts stops the earlier fhta:saved dispatch from satisfying the
        // next await.
        ShadowRecordingWebView.scripts.clear()
        downloads.onDownloadStart("$host/files/guide.txt", "UA", null, null, 5)
        await("fhta:saved")
        // An in-app asset URL is copied from the assets, and the reported location ends with its
        // file name.
        event("fhta:saved")!!.let { assertTrue(it.getBoolean("ok") && it.getString("location").endsWith("guide.txt")) }
        ShadowRecordingWebView.scripts.clear()
        // A missing asset reports ok false and shows a failure toast.
        downloads.onDownloadStart("$host/files/none.txt", "UA", null, null, 5)
        await("fhta:saved")
        assertFalse(event("fhta:saved")!!.getBoolean("ok"))
        assertEquals("Could not save", ShadowToast.getTextOfLatestToast())
        // A remote https file is queued with DownloadManager, carrying the page's user agent and a
        // file name taken from the URL path.
        downloads.onDownloadStart("https://example.org/f/app.zip", "ShellUA", null, "application/zip", 100)
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        assertTrue(shadowOf(manager.getRequest(0)).requestHeaders.any { it.first == "User-Agent" && it.second == "ShellUA" })
        assertEquals("Downloading app.zip…", ShadowToast.getTextOfLatestToast())
    }
}
