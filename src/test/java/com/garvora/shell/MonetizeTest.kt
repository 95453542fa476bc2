/*
 * Checks that the monetize bridge fetches remote rules at start, keeps earlier rules when the
 * fetch gives nothing, counts launches per day, and offers a drawer item that asks the page to
 * restore purchases. Each test starts the app with a JSON config whose rulesUrl points at a local
 * PageServer. start() waits on the bridge's fetching flag so that assertions run only after the
 * background fetch. The "fhta_monetize" preferences survive closeApp and the next start, and the
 * second test relies on that.
 */
package com.garvora.shell

import android.view.View
import app.bridge.RulesBridge
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.PageServer
import java.time.LocalDate

/** The monetize rules (RulesBridge as AndroidAppMonetize; the rules server is a stubs.PageServer) and the drawer's restore item. */
class MonetizeTest : AppTestSupport() {
    /**
     * Nothing is put on the server in the second test, so the rules fetch there yields nothing
     * that replaces the current rules.
     */
    private val server = PageServer()
    private val config = """{"monetize":{"rulesUrl":"${server.url("/rules.json")}","rules":{"products":["pro"]}}}"""
    private val prefs get() = activity.getSharedPreferences("fhta_monetize", 0)

    @After fun stop() = server.close()

    private fun monetize() = shadowOf(activity.webView).getJavascriptInterface("AndroidAppMonetize") as RulesBridge?

    /** Starts the app and lets the rules fetch that start() set going finish. */
    private fun start(config: String) {
        startApp(config)
        // The fetch runs off the main thread, so this polls for up to 10 s in 20 ms steps, and
        // idle() then runs whatever the fetch posted to the main looper, such as the page update
        // script.
        val end = System.currentTimeMillis() + 10000
        while (monetize()!!.fetching.get() && System.currentTimeMillis() < end) Thread.sleep(20)
        idle()
    }

    @Test
    fun startFetchesTheRulesCountsTheLaunchAndTellsThePage() {
        server.put("/rules.json", "application/json", """{"products":["pro"],"interstitial":{"every":3}}""")
        start(config)
        assertTrue("window.__fhtaMonetize&&window.__fhtaMonetize.update()" in ShadowRecordingWebView.scripts)
        // The fetched rules replace the inline ones, so "every" reads 3 from the server's JSON.
        assertEquals(3, JSONObject(monetize()!!.getRules()).getJSONObject("interstitial").getInt("every"))
        assertTrue(prefs.getBoolean("launched", false))
        assertEquals(LocalDate.now().toString(), prefs.getString("day", null))
        assertEquals("""{"launch":1}""", prefs.getString("counts", null))
    }

    @Test
    fun failedFetchKeepsTheSavedRulesAndCountsStartEachDay() {
        start(config)
        assertEquals("""{"products":["pro"]}""", monetize()!!.getRules())
        assertFalse("window.__fhtaMonetize&&window.__fhtaMonetize.update()" in ShadowRecordingWebView.scripts)
        // Seeding a past day with launch 5 makes the next start a new day, so the count restarts
        // at 1 rather than reaching 6.
        prefs.edit().putString("rules", """{"products":["saved"]}""").putString("day", "2000-01-01").putString("counts", """{"launch":5}""").commit()
        closeApp()
        start(config)
        assertEquals("""{"products":["saved"]}""", monetize()!!.getRules())
        assertEquals("""{"launch":1}""", prefs.getString("counts", null))
        closeApp()
        start(config)
        // A second start on the same day increments the stored count from 1 to 2.
        assertEquals("""{"launch":2}""", prefs.getString("counts", null))
        closeApp()
        // With monetize disabled, no bridge is registered and the launch count stays at 2.
        startApp("""{"monetize":{"enabled":false,"rulesUrl":"${server.url("/rules.json")}"}}""")
        assertNull(monetize())
        assertEquals("""{"launch":2}""", prefs.getString("counts", null))
    }

    @Test
    fun drawerRestoreItemAsksThePageToRestorePurchases() {
        // The drawer item's label comes from rules.texts.restore, so the click below finds it by
        // that text and clicks its parent row.
        startApp("""{"nav":{"drawer":{"enabled":true,"items":[{"label":"Home","url":"/"}]}},"monetize":{"rules":{"products":["pro"],"texts":{"restore":"Restore my purchases"}}}}""")
        (activity.chrome.menuItems.single { it.text == "Restore my purchases" }.parent as View).performClick()
        assertTrue("window.__fhtaMonetize&&window.__fhtaMonetize.restore()" in ShadowRecordingWebView.scripts)
    }
}
