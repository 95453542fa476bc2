/*
 * Drives the activity's WebChromeClient, its chrome helper (toolbar, tabs, drawer, named actions)
 * and its window setup under Robolectric. Each test starts the app with a JSON config string, then
 * checks the views, window attributes, started intents or logs that result. Helpers read state
 * through shadows: the client comes from the WebView shadow, dialogs from ShadowAlertDialog, and
 * permission prompts are answered by feeding result codes back into onRequestPermissionsResult.
 * Tests that compare configs call restart, which ends the current activity's lifecycle before
 * startApp builds a new one, so the getters below then see the new activity.
 */
package com.garvora.shell

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Insets
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.util.Log
import android.view.InsetsController
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** Page dialogs, console, permissions, fullscreen video, and the toolbar, tabs, drawer, actions, title, close bar, bars, fullscreen, insets, window flags. */
class ChromeTest : AppTestSupport() {
    /**
     * These are getters, not stored values, so after restart they read the new activity's WebView,
     * client and application instead of keeping the first ones.
     */
    private val web get() = activity.webView
    /**
     * The !! fails the test at once if the activity has set no chrome client on its WebView.
     */
    private val client get() = shadowOf(web).webChromeClient!!
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Spliced into configs as "{$nav}". It sets three tabs, the third being an action URL, a
     * toolbar with home and share buttons, and a drawer with one item. Tests rely on the accent
     * "#2563EB" and on tab 1 pointing at search.html.
     */
    private val nav = """"nav":{"accent":"#2563EB","toolbar":{"enabled":true,"home":true,"share":true},
        "tabs":[{"icon":"home","label":"Home","url":"/"},{"icon":"search","label":"Search","url":"search.html"},{"label":"More","url":"action:settings"}],
        "drawer":{"enabled":true,"items":[{"label":"About","url":"/about.html"}]}}"""

    /**
     * Passed into JsResult so the test can see when a dialog button completes the result; done
     * stays null until then.
     */
    private class Answer : JsResult.ResultReceiver {
        var done: JsResult? = null
        override fun onJsResultComplete(r: JsResult) { done = r }
    }

    /**
     * Pausing, stopping and destroying first ends the old activity's lifecycle before startApp
     * creates the next one with the given config.
     */
    private fun restart(config: String) { controller.pause().stop().destroy(); startApp(config) }
    /**
     * Moves the main looper's clock forward by ms, which runs delayed posts such as the drawer's
     * slide; idle() alone runs only what is already due.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * The cast fails the test if the latest dialog is not an android.app.AlertDialog.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    /**
     * The idle after the click lets any work posted by the button handler run before the test
     * asserts.
     */
    private fun press(button: Int) { dialog().getButton(button).performClick(); idle() }
    /**
     * Infix and binds tighter than ==, so this reads (requested and types) == types. It is true
     * only when every bit in types is requested visible; for example, systemBars() needs both the
     * status and the navigation bit.
     */
    private fun barsVisible(types: Int) = (activity.window.insetsController as InsetsController).requestedVisibleTypes and types == types
    private fun color(v: View) = (v.background as ColorDrawable).color
    /**
     * Finds the toolbar as the title view's parent, so it assumes the title sits directly in the
     * toolbar row; a null titleView (no toolbar) throws.
     */
    private fun toolbar() = activity.chrome.titleView!!.parent as LinearLayout
    /** The toolbar button showing [glyph]. */
    private fun button(glyph: String) = (0 until toolbar().childCount).map { toolbar().getChildAt(it) as TextView }.first { it.text == glyph }
    /**
     * Each tab entry's second value is the tab view; tests read its child 0 as the icon and child
     * 1 as the label.
     */
    private fun tab(i: Int) = activity.chrome.tabEntries[i].second
    /**
     * nextStartedActivity consumes the intent, so each call returns the next one started, or null
     * when none is left.
     */
    private fun started() = shadowOf(activity).nextStartedActivity
    /**
     * Calls onPageFinished directly; the tests expect the back button's visibility and the active
     * tab to be updated there.
     */
    private fun pageFinished(url: String) = web.webViewClient.onPageFinished(web, url)

    /**
     * A minimal request whose answer stays null until the client decides. It then becomes the
     * granted list, or an empty list on deny, so the empty list tells a denial apart from no
     * answer.
     */
    private fun permissionRequest(origin: String, vararg resources: String) = object : PermissionRequest() {
        var answer: List<String>? = null
        override fun getOrigin() = Uri.parse(origin)
        override fun getResources() = arrayOf(*resources)
        override fun grant(r: Array<String>) { answer = r.toList() }
        override fun deny() { answer = emptyList() }
    }

    /** Answers the Android permission dialog the app opened. */
    private fun answerPermission(vararg grant: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        // 0 and -1 are PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED. The booleans must
        // follow the order of the requested permissions; for example, (false, true) for fine then
        // coarse location grants only coarse.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(grant.size) { if (grant[it]) 0 else -1 })
        idle()
    }

    @Test
    fun pageDialogsAnswerTheScript() {
        startApp()
        val alert = Answer()
        // Returning true means the app shows the dialog itself; pressing its positive button then
        // confirms the script's result.
        assertTrue(client.onJsAlert(web, "u", "Hello", JsResult(alert)))
        assertEquals("Hello", shadowOf(dialog()).message)
        press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(alert.done!!.result)

        // On a confirm, the negative button must cancel the result rather than confirm it.
        val confirm = JsResult(Answer())
        client.onJsConfirm(web, "u", "Sure?", confirm)
        press(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(shadowOf(confirm).wasCancelled())

        val prompt = Answer()
        client.onJsPrompt(web, "u", "Name?", "Ann", JsPromptResult(prompt))
        // The prompt's view is an EditText filled with the default value; whatever it holds when
        // the positive button is pressed becomes the string result.
        val field = shadowOf(dialog()).view as EditText
        assertEquals("Ann", field.text.toString())
        field.setText("Bob")
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Bob", (prompt.done as JsPromptResult).stringResult)

        // A finishing activity shows no dialog: the script's call is cancelled at once.
        activity.finish()
        val late = JsResult(Answer())
        // The last dialog is kept so the test can check that no new one appeared after the
        // activity started finishing.
        val shown = dialog()
        client.onJsConfirm(web, "u", "Again?", late)
        assertTrue(shadowOf(late).wasCancelled())
        assertSame(shown, dialog())
    }

    @Test
    fun consoleMessagesGoToLogcat() {
        startApp()
        // The expected log lines read "message (source:line)" under the tag FHTA-Web. ERROR is
        // logged as Log.ERROR, while the WARNING message is expected at Log.DEBUG.
        client.onConsoleMessage(ConsoleMessage("boom", "app.js", 7, ConsoleMessage.MessageLevel.ERROR))
        client.onConsoleMessage(ConsoleMessage("hi", "app.js", 8, ConsoleMessage.MessageLevel.WARNING))
        assertEquals(listOf("boom (app.js:7)" to Log.ERROR, "hi (app.js:8)" to Log.DEBUG),
            ShadowLog.getLogsForTag("FHTA-Web").map { it.msg to it.type })
    }

    @Test
    fun pageCameraAndMicrophoneNeedTheAndroidGrant() {
        startApp()
        // The app's own origin asks for camera, microphone, protected media ID and an unknown
        // resource named "other".
        val media = permissionRequest("https://appassets.androidplatform.net/", PermissionRequest.RESOURCE_VIDEO_CAPTURE,
            PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID, "other")
        client.onPermissionRequest(media)
        idle()
        // Only camera and microphone lead to Android permission requests; protected media and the
        // unknown resource ask nothing.
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        answerPermission(true, true)
        // After both grants the page gets camera, microphone and protected media, while "other" is
        // left out of the grant.
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE,
            PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID), media.answer)

        val refused = permissionRequest("https://appassets.androidplatform.net/", PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        client.onPermissionRequest(refused)
        idle()
        // Refusing the camera makes the client call deny(), seen here as an empty answer.
        answerPermission(false)
        assertEquals(emptyList<String>(), refused.answer)

        // The app already holds the camera permission, yet a request from a foreign origin is
        // denied without any dialog.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val foreign = permissionRequest("https://tracker.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        client.onPermissionRequest(foreign)
        idle()
        assertEquals(emptyList<String>(), foreign.answer)
    }

    @Test
    fun pageGeolocationAllowsFineOrCoarseWithoutRetaining() {
        startApp()
        val answers = mutableListOf<Triple<String, Boolean, Boolean>>()
        // The callback records origin, allow and retain in the order the client passes them.
        client.onGeolocationPermissionsShowPrompt("https://appassets.androidplatform.net/") { o, allow, retain -> answers += Triple(o, allow, retain) }
        idle()
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // Granting only coarse location is still enough to allow, and the decision is never
        // retained.
        answerPermission(false, true)
        // A foreign origin is answered at once with allow false and no permission dialog.
        client.onGeolocationPermissionsShowPrompt("https://tracker.example/") { o, allow, retain -> answers += Triple(o, allow, retain) }
        assertEquals(listOf(Triple("https://appassets.androidplatform.net/", true, false), Triple("https://tracker.example/", false, false)), answers)
    }

    @Test
    fun fullscreenVideoCoversTheWindowUntilBack() {
        startApp()
        val video = View(activity)
        var hidden = 0
        // The callback counts how often the client asks the page to hide the custom view.
        client.onShowCustomView(video) { hidden++ }
        // The video view is added straight to the decor view, painted black, and both system bars
        // are asked to hide.
        assertSame(activity.window.decorView, video.parent)
        assertEquals(Color.BLACK, color(video))
        assertFalse(barsVisible(WindowInsets.Type.statusBars()))
        assertFalse(barsVisible(WindowInsets.Type.navigationBars()))
        var second = 0
        // A second custom view while one is showing has its callback called at once, so it is
        // refused and the first view stays.
        client.onShowCustomView(View(activity)) { second++ }
        assertEquals(1, second)

        // Back leaves fullscreen: it removes the view, calls the first callback exactly once, and
        // asks for the system bars again.
        activity.onBackPressed()
        assertNull(video.parent)
        assertEquals(1, hidden)
        assertTrue(barsVisible(WindowInsets.Type.systemBars()))
    }

    @Test
    fun toolbarButtonsDriveThePage() {
        startApp("{$nav}")
        // With no configured title, the toolbar starts with the app label.
        assertEquals("Garvora Shell", activity.chrome.titleView!!.text)
        assertEquals(listOf("\u2630", "\u2190", "Garvora Shell", "\u2302", "\u27f3", "\u2934"),
            (0 until toolbar().childCount).map { (toolbar().getChildAt(it) as TextView).text.toString() })
        val back = button("\u2190")
        // Back stays hidden until a page finishes while the WebView has history to go back to.
        assertEquals(View.GONE, back.visibility)
        shadowOf(web).setCanGoBack(true)
        pageFinished("https://appassets.androidplatform.net/search.html")
        assertEquals(View.VISIBLE, back.visibility)
        back.performClick()
        assertEquals(1, shadowOf(web).goBackInvocations)

        // A non-home page is loaded first, so the home click has to load the start page itself.
        web.loadUrl("https://appassets.androidplatform.net/search.html")
        button("\u2302").performClick()
        assertEquals("https://appassets.androidplatform.net/", shadowOf(web).lastLoadedUrl)
        button("\u27f3").performClick()
        assertEquals(1, shadowOf(web).reloadInvocations)
        button("\u2934").performClick()
        // Share goes out through a chooser intent.
        assertEquals(Intent.ACTION_CHOOSER, started().action)
        button("\u2630").performClick()
        assertEquals(View.VISIBLE, activity.chrome.drawerScrim!!.visibility)
    }

    @Test
    fun tabsLoadTheirPageAndMarkTheActiveOne() {
        startApp("{$nav}")
        tab(1).performClick()
        assertEquals("https://appassets.androidplatform.net/search.html", shadowOf(web).lastLoadedUrl)
        // The "#top" fragment does not stop tab 1 from being marked active.
        pageFinished("https://appassets.androidplatform.net/search.html#top")
        // The active label takes the accent colour and the others take #6B7280; the active icon is
        // scaled to 1.12 and the others stay at 1.
        val labels = (0..2).map { (tab(it).getChildAt(1) as TextView).currentTextColor }
        assertEquals(listOf(Color.parseColor("#6B7280"), Color.parseColor("#2563EB"), Color.parseColor("#6B7280")), labels)
        assertEquals(1.12f, tab(1).getChildAt(0).scaleX)
        assertEquals(1f, tab(0).getChildAt(0).scaleX)
        // A tab with an "action:" URL runs that action instead of loading a page; here it opens
        // the app details settings screen.
        tab(2).performClick()
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().action)
        // One tab alone makes no bar.
        restart("""{"nav":{"tabs":[{"label":"Home","url":"/"}]}}""")
        assertNull(activity.chrome.bottomBar)
    }

    @Test
    fun drawerOpensLoadsItemsAndOffersRestore() {
        // One product plus a restore text in the monetize rules adds a restore row to the drawer.
        startApp("""{$nav,"monetize":{"rules":{"products":[{"id":"pro"}],"texts":{"restore":"Get my purchases back"}}}}""")
        val scrim = activity.chrome.drawerScrim!!
        val panel = activity.chrome.drawerPanel!!
        assertSame(activity.window.decorView, scrim.parent)
        // The panel width is the smaller of toPx(300) and 82% of the screen width, truncated. For
        // a 400 px wide screen that second term is 328, so the panel is 328 px unless toPx(300) is
        // smaller.
        assertEquals(minOf(activity.toPx(300), (activity.resources.displayMetrics.widthPixels * 0.82).toInt()), panel.layoutParams.width)
        val items = activity.chrome.menuItems.map { it.text.toString() }
        // menuItems holds an icon then a label for each row: a default bullet icon for About, then
        // the restore row's icon and its configured text.
        assertEquals(listOf("•", "About", "\ud83d\udd04", "Get my purchases back"), items)
        assertEquals(listOf(Color.parseColor("#111827")), activity.chrome.menuItems.map { it.currentTextColor }.distinct())
        button("\u2630").performClick()
        // Waits 300 ms for the opening slide; translationX 0 means the panel is fully in place.
        later(300)
        assertEquals(0f, panel.translationX)
        (activity.chrome.menuItems[1].parent as View).performClick()
        assertEquals("https://appassets.androidplatform.net/about.html", shadowOf(web).lastLoadedUrl)
        later(300)
        assertEquals(View.GONE, scrim.visibility)

        button("\u2630").performClick()
        // Tapping the scrim also closes the drawer.
        scrim.performClick()
        later(300)
        assertEquals(View.GONE, scrim.visibility)
        (activity.chrome.menuItems[3].parent as View).performClick()
        // The script checks that window.__fhtaMonetize exists before calling restore, so a page
        // without it gets no error.
        assertEquals("window.__fhtaMonetize&&window.__fhtaMonetize.restore()", shadowOf(web).lastEvaluatedJavascript)

        // Without products to sell there is no restore item.
        restart("{$nav}")
        assertEquals(listOf("•", "About"), activity.chrome.menuItems.map { it.text.toString() })
    }

    @Test
    fun namedActionsRunTheirJob() {
        startApp()
        val chrome = activity.chrome
        chrome.handleAction("action:back")
        // goBack is only called when the WebView can go back, which is false by default.
        assertEquals(0, shadowOf(web).goBackInvocations)
        shadowOf(web).setCanGoBack(true)
        // The "action:" prefix is optional: plain "back" runs the same job.
        chrome.handleAction("back")
        assertEquals(1, shadowOf(web).goBackInvocations)
        chrome.handleAction("action:reload")
        assertEquals(1, shadowOf(web).reloadInvocations)
        web.loadUrl("https://example.org/p")
        chrome.handleAction("action:share")
        val share = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The chooser wraps a send intent in EXTRA_INTENT, whose text is the page title, a
        // newline, then the current URL.
        assertEquals(web.title + "\nhttps://example.org/p", share.getStringExtra(Intent.EXTRA_TEXT))
        chrome.handleAction("action:rate")
        assertEquals("market://details?id=com.garvora.shell", started().dataString)
        chrome.handleAction("action:settings")
        assertEquals("package:com.garvora.shell", started().dataString)
        chrome.handleAction("action:restore")
        assertEquals("window.__fhtaMonetize&&window.__fhtaMonetize.restore()", shadowOf(web).lastEvaluatedJavascript)
        chrome.handleAction("action:home")
        assertEquals("https://appassets.androidplatform.net/", shadowOf(web).lastLoadedUrl)
        chrome.handleAction("action:nothing")
        // An unknown action name starts no activity.
        assertNull(started())
        chrome.handleAction("action:exit")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pageTitleShowsInTheToolbar() {
        startApp("{$nav}")
        client.onReceivedTitle(web, "Shop")
        // The page title is set on both the activity and the toolbar.
        assertEquals("Shop", activity.title)
        assertEquals("Shop", activity.chrome.titleView!!.text)
        client.onReceivedTitle(web, "https://appassets.androidplatform.net/x")
        // A title that is a URL is ignored, so the previous title stays.
        assertEquals("Shop", activity.chrome.titleView!!.text)
        restart("""{"nav":{"toolbar":{"enabled":true,"title":"Fixed"}}}""")
        client.onReceivedTitle(web, "Shop")
        // A fixed toolbar title in the config wins over page titles.
        assertEquals("Fixed", activity.chrome.titleView!!.text)
    }

    @Test
    fun closeBarShowsOverExternalPagesAndLeadsBack() {
        // With "externalLinks":"inapp", outside pages open in the WebView beneath a close bar.
        startApp("""{"externalLinks":"inapp"}""")
        val bar = activity.closeButton as LinearLayout
        val lock = bar.findViewWithTag<View>("lock")
        assertEquals(View.GONE, bar.visibility)
        // The bar uses fixed light grey behind dark URL text.
        assertEquals(Color.rgb(241, 243, 244), color(bar))
        assertEquals(Color.rgb(32, 33, 36), activity.urlText!!.currentTextColor)
        // History holds an internal page followed by an external one.
        shadowOf(web).pushEntryToHistory("https://appassets.androidplatform.net/")
        shadowOf(web).pushEntryToHistory("https://www.example.org/page")
        web.webViewClient.onPageStarted(web, "https://www.example.org/page", null)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals("example.org", activity.urlText!!.text)
        assertEquals(View.VISIBLE, lock.visibility)
        // A plain http page hides the lock.
        web.webViewClient.onPageStarted(web, "http://example.org/plain", null)
        assertEquals(View.GONE, lock.visibility)
        // The close button goes back to the internal entry, which is index 0 here.
        activity.closeButtonView!!.performClick()
        assertEquals(0, web.copyBackForwardList().currentIndex)
        // Reaching an internal page hides the bar again.
        web.webViewClient.onPageStarted(web, "https://appassets.androidplatform.net/", null)
        assertEquals(View.GONE, bar.visibility)

        // With no internal page behind, ✕ loads the start page.
        web.loadUrl("https://example.org/other")
        activity.closeButtonView!!.performClick()
        assertEquals("https://appassets.androidplatform.net/", shadowOf(web).lastLoadedUrl)
        restart("""{"externalLinks":"inapp","externalCloseButton":false}""")
        // With externalCloseButton false, no bar is built at all.
        assertNull(activity.closeButton)
    }

    @Test
    fun systemBarsTakeTheirColoursAndIcons() {
        startApp("""{"statusBarColor":"#FF0000","statusBarAlpha":50,"navBarColor":"#000000"}""")
        // Alpha 50 on #FF0000 is expected to give rgb(255, 127, 127): red stays full while green
        // and blue end at 127. The navigation spacer takes #000000.
        assertEquals(Color.rgb(255, 127, 127), color(activity.topBar))
        assertEquals(Color.BLACK, color(activity.bottomBar))
        // Only the light-status-bars appearance is expected here, which in Android means dark
        // status icons; the navigation icons stay light.
        assertEquals(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, activity.window.insetsController!!.systemBarsAppearance)
        // The dark theme takes statusBarColorDark over statusBarColor; with no navBarColor the
        // bottom spacer is still black. "dark" icons set both APPEARANCE_LIGHT flags.
        restart("""{"theme":"dark","statusBarColor":"#FFFFFF","statusBarColorDark":"#112233","statusIcons":"dark","navIcons":"dark"}""")
        assertEquals(Color.parseColor("#112233"), color(activity.topBar))
        assertEquals(Color.BLACK, color(activity.bottomBar))
        assertEquals(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, activity.window.insetsController!!.systemBarsAppearance)
    }

    @Test
    fun fullscreenModesHideTheirBars() {
        startApp()
        // By default both system bars are requested visible.
        assertTrue(barsVisible(WindowInsets.Type.systemBars()))
        restart("""{"hideStatusBar":true}""")
        assertFalse(barsVisible(WindowInsets.Type.statusBars()))
        // hideStatusBar hides only the status bar.
        assertTrue(barsVisible(WindowInsets.Type.navigationBars()))
        restart("""{"fullscreen":true,"hideStatusBar":true}""")
        // fullscreen hides both bars, and swiping shows them briefly.
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, activity.window.insetsController!!.systemBarsBehavior)
        assertFalse(barsVisible(WindowInsets.Type.statusBars()))
        assertFalse(barsVisible(WindowInsets.Type.navigationBars()))
    }

    @Test
    fun insetsSizeTheSpacersPerMode() {
        // Fixed insets: status bar 60 at top; navigation bar 10 left, 20 right, 40 bottom; display
        // cutout 50 at top.
        val insets = WindowInsets.Builder()
            .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 60, 0, 0))
            .setInsets(WindowInsets.Type.navigationBars(), Insets.of(10, 0, 20, 40))
            .setInsets(WindowInsets.Type.displayCutout(), Insets.of(0, 50, 0, 0)).build()
        // Dispatches the insets to the root and returns the top spacer height, bottom spacer
        // height, and the root's left and right padding.
        fun spacers(): List<Int> {
            activity.root.dispatchApplyWindowInsets(insets)
            return listOf(activity.topBar.layoutParams.height, activity.bottomBar.layoutParams.height, activity.root.paddingLeft, activity.root.paddingRight)
        }
        startApp()
        // By default the top is 60 from the status bar, the bottom 40, and the sides 10 and 20.
        assertEquals(listOf(60, 40, 10, 20), spacers())
        // A 300 px keyboard at the bottom sets the bottom spacer to 300 instead of the navigation
        // bar's 40.
        val keyboard = WindowInsets.Builder(insets).setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build()
        activity.root.dispatchApplyWindowInsets(keyboard)
        assertEquals(300, activity.bottomBar.layoutParams.height)
        restart("""{"hideStatusBar":true}""")
        // With the status bar hidden, the top spacer falls back to the cutout's 50.
        assertEquals(listOf(50, 40, 10, 20), spacers())
        restart("""{"hideStatusBar":true,"statusUnderCutout":true}""")
        // statusUnderCutout lets content run under the cutout, so the top spacer is 0.
        assertEquals(listOf(0, 40, 10, 20), spacers())
        restart("""{"fullscreen":true}""")
        // fullscreen zeroes every spacer and lays out into the short-edge cutout area.
        assertEquals(listOf(0, 0, 0, 0), spacers())
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, activity.window.attributes.layoutInDisplayCutoutMode)
        restart("""{"cutout":false}""")
        // "cutout":false keeps content out of the cutout area entirely.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER, activity.window.attributes.layoutInDisplayCutoutMode)
    }

    @Test
    fun windowFlagsAreSetAtStart() {
        startApp("""{"blockScreenshots":true,"keepScreenOn":true,"orientation":"landscape","backgroundColor":"#102030"}""")
        val flags = activity.window.attributes.flags
        assertTrue(flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertTrue(flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // 0 is ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE and -1 is SCREEN_ORIENTATION_UNSPECIFIED.
        assertEquals(0, activity.requestedOrientation)
        assertEquals(Color.parseColor("#102030"), (activity.window.decorView.background as ColorDrawable).color)
        restart("{}")
        // An empty config leaves both FLAG_SECURE and FLAG_KEEP_SCREEN_ON unset.
        assertEquals(0, activity.window.attributes.flags and (WindowManager.LayoutParams.FLAG_SECURE or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON))
        assertEquals(-1, activity.requestedOrientation)
    }
}
