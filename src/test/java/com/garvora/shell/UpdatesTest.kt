/*
 * Drives content updates against a local UpdateServer: published versions are checked, held as
 * pending, tried on the next start, then confirmed or rolled back, and their notices become
 * banners, maintenance pages or a block page. A new process is simulated by closing the app and
 * clearing RollupManager's initialized and currentLoaded flags before starting again. Results are
 * read from RollupManager's preferences (pending, trial, good, active, base, blocked,
 * trialStarts), from the fhta_rup folders and from what the server saw. The helpers call the
 * WebView client directly, so the tests drive page loads, load errors and requests for the retry
 * page.
 */
package com.garvora.shell

import app.bridge.RollupManager
import android.webkit.WebResourceError
import android.webkit.WebViewClient.ERROR_HOST_LOOKUP
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.UpdateServer
import java.io.File
import java.nio.file.Files

/** Content updates from the update server (stubs.UpdateServer) and their notices. */
class UpdatesTest : AppTestSupport() {
    /**
     * The config hands the app this server's publicKey; a config with another server's key makes
     * the app take none of its updates.
     */
    private val server = UpdateServer("com.garvora.shell")
    /**
     * A getter, so every read builds the JSON from the running server's base and key; tests derive
     * url-mode and other-key variants from it.
     */
    private val config get() = JSONObject().put("update", JSONObject().put("base", server.base).put("publicKey", server.publicKey)).toString()
    private val prefs get() = RollupManager.getPrefs(activity)

    /**
     * Runs before each test, after each test and inside restart, so flags from one start never
     * carry into the next.
     */
    @Before fun newProcess() { RollupManager.initialized = false; RollupManager.currentLoaded = false }
    @After fun stop() { server.close(); newProcess() }

    /** The folder of an update: index.html with [text]. */
    private fun site(text: String): File = Files.createTempDirectory("site").toFile().also { File(it, "index.html").writeText("<p>$text</p>") }

    /** A new process: the activity closes and the app starts again. */
    private fun restart(with: String = config) { closeApp(); newProcess(); startApp(with) }

    /**
     * Polls every 20 ms for up to 10 s, since checks and reports run off the test thread; the last
     * assertTrue checks once more, so a timeout fails the test.
     */
    private fun waitFor(what: () -> Boolean) { val end = System.currentTimeMillis() + 10000; while (!what() && System.currentTimeMillis() < end) Thread.sleep(20); assertTrue(what()) }

    /**
     * Reads what the app serves at that path right now, e.g. "<p>one</p>" while version 1 is
     * active; !! fails if the client does not answer.
     */
    private fun page(path: String = "") = activity.webView.webViewClient.shouldInterceptRequest(activity.webView, webRequest("https://appassets.androidplatform.net/$path"))!!.data.readBytes().decodeToString()

    /**
     * Sends start then finish as a real load would; a finished load is what confirms a trial
     * version as good.
     */
    private fun finish(url: String = "https://appassets.androidplatform.net/") {
        activity.webView.webViewClient.onPageStarted(activity.webView, url, null)
        activity.webView.webViewClient.onPageFinished(activity.webView, url)
    }

    /**
     * Requesting the retry path makes the app check again without a restart and returns the page
     * it then serves.
     */
    private fun retry() = page("__fhta_retry")

    /**
     * A host-lookup failure on the main page; while a version is on trial this blocks it and rolls
     * back.
     */
    private fun fail() = activity.webView.webViewClient.onReceivedError(activity.webView, webRequest("https://appassets.androidplatform.net/"),
        object : WebResourceError() { override fun getErrorCode() = ERROR_HOST_LOOKUP; override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED" })

    /**
     * Sorted names in one fhta_rup subfolder; !! fails the test if the folder does not exist.
     */
    private fun dir(name: String) = File(activity.filesDir, "fhta_rup/$name").list()!!.sorted()

    @Test
    fun updateIsCheckedTriedConfirmedRolledBackAndPruned() {
        server.publish(site("one"), 1)
        startApp(config)
        // The check runs after the first start, so version 1 only becomes pending here.
        waitFor { prefs.getInt("pending", 0) == 1 }
        restart()
        // On the next start the pending version becomes the trial, which lasts until a page
        // finishes loading.
        assertEquals(1, prefs.getInt("trial", 0))
        assertTrue(page().endsWith("<p>one</p>"))
        finish()
        // After the finished load, good is 1 and trial is cleared to 0.
        assertEquals(listOf(1, 0), listOf(prefs.getInt("good", 0), prefs.getInt("trial", -1)))
        waitFor { server.seen.size == 1 }
        assertEquals("""{"version":1,"event":"applied"}""", server.seen[0].toString())

        server.publish(site("two"), 2)
        retry()
        assertEquals(2, prefs.getInt("pending", 0))
        restart()
        assertTrue(page().endsWith("<p>two</p>"))
        fail()
        idle()
        // Blocked versions are kept as a set of version strings, here {"2"}.
        assertEquals(setOf("2"), prefs.getStringSet("blocked", null))
        assertTrue(page().endsWith("<p>one</p>"))
        waitFor { server.seen.size == 2 }
        assertEquals("""{"version":2,"event":"rolledback"}""", server.seen[1].toString())
        // Version 2 is blocked, so this check leaves nothing pending.
        retry()
        assertEquals(0, prefs.getInt("pending", 0))
        assertEquals(listOf("1.json", "2.json"), dir("m"))

        server.publish(site("shipped"), 3, JSONObject().put("kind", "shipped"))
        retry()
        // Active 0 with base 3: the shipped version 3 makes the app serve its bundled assets
        // again.
        assertEquals(listOf(0, 3), listOf(prefs.getInt("active", -1), prefs.getInt("base", 0)))
        assertTrue(page().contains(File("src/main/assets/www/index.html").readText().substringAfter("<body>").substringBefore("</body>")))
        // Both the m and b folders end up empty.
        assertEquals(listOf<String>(), dir("m") + dir("b"))
    }

    @Test
    fun noticesGiveBannerMaintenanceAndForceUpdatePages() {
        val files = site("one")
        server.publish(files, 1, JSONObject().put("notices", JSONObject().put("banner", JSONObject().put("text", "New menu").put("pos", "top"))))
        startApp(config)
        waitFor { prefs.getInt("pending", 0) == 1 }
        restart()
        finish()
        val banner = ShadowRecordingWebView.scripts.last { it.contains("fhta-banner") }
        // The banner script carries text, key and position; the key fhta_banner_1 includes the
        // version number 1.
        assertTrue(banner.contains(""""t":"New menu"""") && banner.contains(""""k":"fhta_banner_1"""") && banner.contains(""""p":"top""""))

        server.publish(files, 2, JSONObject().put("notices", JSONObject().put("maintenance", JSONObject().put("title", "Back soon").put("text", "We are updating"))))
        val maintenance = retry()
        // A maintenance version becomes active at once with no trial, and the retry answer is
        // already the maintenance page.
        assertEquals(listOf(2, 0), listOf(prefs.getInt("active", 0), prefs.getInt("trial", -1)))
        assertTrue(maintenance.contains("<h1>Back soon</h1>") && maintenance.contains("__fhta_retry\">Try again"))

        server.publish(files, 3, JSONObject().put("notices", JSONObject().put("force", JSONObject().put("below", 2))))
        // A force notice with below 2 makes the retry page redirect; after a pause and resume the
        // WebView loads the block page.
        assertTrue(retry().contains("location.replace("))
        controller.pause().resume()
        val block = shadowOf(activity.webView).lastLoadDataWithBaseURL
        assertEquals("https://appassets.androidplatform.net/__fhta_block", block.baseUrl)
        assertTrue(block.data.contains("Please update the app") && block.data.contains("details?id=com.garvora.shell"))
    }

    @Test
    fun checkSkipsBadSignatureChangedFileNewerApkAndRecentCheck() {
        startApp(config)
        waitFor { "current.json" in server.requests }
        controller.pause().resume()
        // The pause and resume sent no second request, since a check had just been made.
        assertEquals(1, server.requests.size)
        val files = site("one")
        server.publish(files, 1, JSONObject().put("minApk", 2))
        // minApk 2 keeps version 1 from being taken.
        retry()
        server.publish(files, 1)
        // The file now differs from what was published, so the app keeps nothing: b stays empty.
        File(files, "index.html").writeText("<p>changed</p>")
        retry()
        assertEquals(listOf<String>(), dir("b"))
        server.publish(files, 1)
        val otherKey = UpdateServer("com.garvora.shell").use { it.publicKey }
        restart(JSONObject(config).put("update", JSONObject().put("base", server.base).put("publicKey", otherKey)).toString())
        retry()
        assertEquals(0, prefs.getInt("pending", 0))
        // Across all three refusals the server saw exactly one b/ request.
        assertEquals(1, server.requests.count { it.startsWith("b/") })
    }

    @Test
    fun thirdStartOnTrialRollsBackAndUrlUpdateRewritesTheUrl() {
        val urlConfig = JSONObject(config).put("mode", "url").put("url", "https://example.org/app/").toString()
        server.publish(site("none"), 1, JSONObject().put("kind", "url").put("url", "https://example.org/v2/"))
        startApp(urlConfig)
        waitFor { prefs.getInt("pending", 0) == 1 }
        restart(urlConfig)
        assertEquals("https://example.org/v2/", shadowOf(activity.webView).lastLoadedUrl)
        restart(urlConfig)
        // No page is finished, so the trial is never confirmed and each start on it is counted: 2
        // after the second.
        assertEquals(2, prefs.getInt("trialStarts", 0))
        restart(urlConfig)
        // The third start on the trial goes back to the config's URL and blocks version 1.
        assertEquals("https://example.org/app/", shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(setOf("1"), prefs.getStringSet("blocked", null))
        waitFor { server.seen.size == 1 }
        assertEquals("""{"version":1,"event":"rolledback"}""", server.seen[0].toString())
    }
}
