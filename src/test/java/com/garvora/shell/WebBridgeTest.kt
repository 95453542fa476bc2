/*
 * Exercises the WebBridge object registered on the activity's WebView as AndroidApp, calling its
 * methods directly as page script would and checking their effects under Robolectric. Each test
 * starts the app through startApp, takes the bridge with page(), and then reads the results from
 * shadows: started intents, toasts, window flags, files, system services, and the events read back
 * with event. openPage fakes a navigation, so later bridge calls are judged against a different
 * page URL. ShadowPrintJobs replaces PrintManager.print and records job names in one static list
 * that persists between tests. Contacts stands in for the contacts provider during the
 * pick-contact test.
 */
package com.garvora.shell

import android.app.Activity
import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ShortcutManager
import android.database.MatrixCursor
import android.graphics.drawable.ColorDrawable
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Environment
import android.os.VibratorManager
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.provider.Settings
import android.view.HapticFeedbackConstants
import android.view.WindowManager
import android.widget.Toast
import app.bridge.WebBridge
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The page's AndroidApp object (WebBridge.kt), called as the page calls it. */
@Config(shadows = [ShadowPrintJobs::class])
class WebBridgeTest : AppTestSupport() {

    /**
     * Looks the bridge up again on every call by its JavaScript name; the cast throws
     * ClassCastException if some other object is registered as AndroidApp.
     */
    private fun page() = shadowOf(activity.webView).getJavascriptInterface("AndroidApp") as WebBridge
    /**
     * Each call removes the oldest unread started intent, so the order of calls must match the
     * order of launches. Because the return type is the non-null Intent, Kotlin throws when no
     * activity was started.
     */
    private fun started(): Intent = shadowOf(activity).nextStartedActivity
    /**
     * A chooser wraps the real intent in EXTRA_INTENT; this unwraps it through the class-typed
     * getParcelableExtra overload and throws if the extra is absent.
     */
    private fun chosen(): Intent = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    /**
     * Calls the client's onPageStarted without loading anything, so only the URL that the bridge
     * sees changes.
     */
    private fun openPage(url: String) = activity.webView.webViewClient.onPageStarted(activity.webView, url, null)

    /** Waits for work the bridge hands to a thread of its own. */
    private fun waitFor(done: () -> Boolean) {
        // Polls every 20 ms and runs idle between checks so that main-thread work posted by the
        // bridge's thread gets executed. After 5 seconds it returns without failing, which leaves
        // the assertion that follows to report the failure.
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) { Thread.sleep(20); idle() }
    }

    @Test
    fun untrustedPageGetsNothing() {
        startApp()
        // From any origin other than appassets.androidplatform.net, each call below is expected to
        // have no effect: the info getters return the fixed origin-error JSON, and the boolean
        // calls return false.
        openPage("https://evil.example/")
        val app = page()
        app.toast("x")
        app.setPref("k", "v")
        app.copyToClipboard("secret")
        app.openExternal("https://example.org/")
        assertNull(ShadowToast.getLatestToast())
        assertNull(app.getPref("k"))
        assertEquals("", app.readClipboard())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(app.fsWrite("a.txt", "x", false))
        assertEquals("""{"ok":false,"error":"origin"}""", app.getAppInfo())
        assertEquals("""{"ok":false,"error":"origin"}""", app.getDeviceInfo())
        assertFalse(app.vibratePattern("[10]"))
        assertFalse(app.torch(true))
        // The same bridge object works again once the page URL is back on the asset origin, so
        // access is decided against the current page on each call rather than once when the bridge
        // is created.
        openPage("https://appassets.androidplatform.net/b.html")
        app.setPref("k", "v")
        assertEquals("v", app.getPref("k"))
    }

    @Test
    fun appAndWindowControl() {
        startApp()
        val app = page()
        app.rateApp()   // no store app: the web listing opens
        assertEquals("https://play.google.com/store/apps/details?id=com.garvora.shell", started().dataString)
        app.openAppSettings()
        started().let { assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.action); assertEquals("package:com.garvora.shell", it.dataString) }
        app.openExactAlarmSettings()
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, started().action)
        // Loading another page first makes goHome observable, because the last loaded URL must
        // then change back to the asset root.
        activity.webView.loadUrl("https://appassets.androidplatform.net/other.html")
        app.goHome()
        assertEquals("https://appassets.androidplatform.net/", shadowOf(activity.webView).lastLoadedUrl)
        app.reload()
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
        app.clearCache()
        assertTrue(shadowOf(activity.webView).wasClearCacheCalled())
        app.exitApp()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun failedLaunchIsReportedToUserAndPage() {
        startApp()
        // With checkActivities on, Robolectric throws ActivityNotFoundException for intents that
        // nothing resolves, which drives the bridge into its failure path.
        shadowOf(activity.application).checkActivities(true)
        page().openSystemSettings("wifi")
        assertEquals("No app can handle this action", ShadowToast.getTextOfLatestToast())
        // Besides showing the toast, the bridge tells the page about the failure with an
        // fhta:error event that carries the intent action it tried.
        assertEquals("android.settings.WIFI_SETTINGS", event("fhta:error")!!.getString("action"))
        page().openExternal("https://example.org/")
        assertEquals(app.bridge.Messages.text(app.bridge.MessageKey.NO_APP), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun toasts() {
        startApp()
        page().toast("short")
        assertEquals("short", ShadowToast.getTextOfLatestToast())
        page().toastLong("long")
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
    }

    @Test
    fun printsHtmlAndThePage() {
        startApp()
        val app = page()
        // The job list is static and shared by every test, so it has to be emptied before
        // counting.
        ShadowPrintJobs.jobs.clear()
        app.printDocument("<h1>Bill</h1>", "Bill")
        // printer is lazy, and spool is the separate WebView that renders the HTML handed in by
        // printDocument.
        val spool = app.printer.value.spool!!
        assertEquals("<h1>Bill</h1>", shadowOf(spool).lastLoadDataWithBaseURL.data)
        // The spooled HTML must render with JavaScript turned off.
        assertFalse(spool.settings.javaScriptEnabled)
        spool.webViewClient.onPageFinished(spool, "about:blank")
        // onPageFinished fires twice, yet only one "Bill" job is expected, so a document is
        // printed once even when its load finishes more than once.
        spool.webViewClient.onPageFinished(spool, "about:blank")
        assertEquals(listOf("Bill"), ShadowPrintJobs.jobs)
        app.print()   // the page has not finished loading
        assertEquals("page_not_loaded", event("fhta:error")!!.getString("message"))
        // A progress of 100 counts as fully loaded; below that, print reports page_not_loaded
        // instead of printing.
        Shadow.extract<ShadowRecordingWebView>(activity.webView).pageProgress = 100
        // The activity title becomes the job name when the current page is printed.
        activity.title = "Invoice"
        app.print()
        assertTrue(ShadowRecordingWebView.scripts.last().contains("__fhtaPrintColors"))
        shadowOf(activity.webView).lastEvaluatedJavascriptCallback.onReceiveValue("null")   // the style script ran
        // The "Invoice" job appears only after the callback of the style script runs, so printing
        // the page waits for that script.
        assertEquals(listOf("Bill", "Invoice"), ShadowPrintJobs.jobs)
    }

    @Test
    fun titleSetsActivityAndToolbar() {
        // The toolbar is turned on in the config passed to startApp; without it, titleView would
        // be null and the !! would throw.
        startApp("""{"nav":{"toolbar":{"enabled":true}}}""")
        page().setTitle("Cart")
        assertEquals("Cart", activity.title)
        assertEquals("Cart", activity.chrome.titleView!!.text)
    }

    @Test
    fun clipboardRoundTrip() {
        startApp()
        page().copyToClipboard("hello")
        assertEquals("hello", activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals("hello", page().readClipboard())
    }

    @Test
    fun orientationFromThePage() {
        startApp()
        // "landscape" maps to the sensor-driven landscape, and "auto" clears the request by
        // setting UNSPECIFIED.
        page().setOrientation("landscape")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        page().setOrientation("auto")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test @Suppress("DEPRECATION")
    fun backInterceptLastsOnePage() {
        startApp()
        page().interceptBack(true)
        // While the intercept is on, a back press becomes an fhta:back event, and the activity
        // keeps running.
        activity.onBackPressed()
        assertTrue(event("fhta:back") != null)
        assertFalse(activity.isFinishing)
        // Clearing the recorded scripts ensures that the null check below sees only what happens
        // after the navigation.
        ShadowRecordingWebView.scripts.clear()
        openPage("https://appassets.androidplatform.net/next.html")
        // After navigating to next.html the intercept no longer applies, so this press sends no
        // event.
        activity.onBackPressed()
        assertNull(event("fhta:back"))
    }

    @Test
    fun storeAndLinksOpenOutside() {
        startApp()
        val app = page()
        app.openStore("com.example.x")
        assertEquals("market://details?id=com.example.x", started().dataString)
        app.openExternal("https://example.org/a")
        started().let { assertEquals("https://example.org/a", it.dataString); assertTrue(it.hasCategory(Intent.CATEGORY_BROWSABLE)) }
        app.openMaps("Main St 1")
        // Spaces in the query are encoded as %20, not as +; the same applies to the tel: number.
        assertEquals("geo:0,0?q=Main%20St%201", started().dataString)
        app.call("555 0100")
        assertEquals("tel:555%200100", started().dataString)
        app.whatsapp("+1 (555) 010", "hi there")
        // Every non-digit is removed from the number, so "+1 (555) 010" becomes 1555010, and the
        // message text is percent-encoded.
        assertEquals("https://wa.me/1555010?text=hi%20there", started().dataString)
    }

    @Test
    fun composedIntents() {
        startApp()
        val app = page()
        app.sms("+15550100", "on my way")
        // The leading + of the number is percent-encoded as %2B in the smsto: URI, and the body
        // travels separately in sms_body.
        started().let { assertEquals("smsto:%2B15550100", it.dataString); assertEquals("on my way", it.getStringExtra("sms_body")) }
        app.email("a@example.org", "Hi", "Body")
        started().let { assertEquals(Intent.ACTION_SENDTO, it.action); assertEquals("Hi", it.getStringExtra(Intent.EXTRA_SUBJECT)) }
        app.share("look", "Subject")
        chosen().let { assertEquals("look", it.getStringExtra(Intent.EXTRA_TEXT)); assertEquals("Subject", it.getStringExtra(Intent.EXTRA_SUBJECT)) }
        app.addCalendarEvent("Talk", 1000L, 500L, "Hall", "About")   // end before begin: one hour
        // The end of 500 comes before the begin of 1000, so the end is replaced with the begin
        // plus one hour: 1000 + 3600000 = 3601000.
        started().let { assertEquals(CalendarContract.Events.CONTENT_URI, it.data); assertEquals(3601000L, it.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0)) }
        app.openSystemSettings("display")
        // The settings intent also names the app's package through EXTRA_APP_PACKAGE.
        started().let { assertEquals(Settings.ACTION_DISPLAY_SETTINGS, it.action); assertEquals("com.garvora.shell", it.getStringExtra(Settings.EXTRA_APP_PACKAGE)) }
    }

    @Test
    fun pickContactAnswersThePage() {
        startApp()
        // Registering Contacts under the contacts authority routes the bridge's query of the
        // picked URI to the stub below.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        page().pickContact("c1")
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.intent.data)
        // The result carries a data row URI; idle then runs the queued work before the event is
        // read back with the caller's id "c1".
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.android.contacts/data/7")))
        idle()
        event("fhta:contact")!!.let { assertEquals("c1", it.getString("id")); assertEquals("Ada", it.getString("name")); assertEquals("555", it.getString("phone")) }
        page().pickContact("c2")
        // A cancelled pick with no data still answers the page, marked cancelled, rather than
        // staying silent.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertTrue(event("fhta:contact")!!.getBoolean("cancelled"))
    }

    @Test
    fun haptics() {
        startApp()
        val app = page()
        val vibrator = shadowOf(activity.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
        // 99999 ms is capped at 10000 ms.
        app.vibrate(99999)
        assertEquals(10000L, vibrator.milliseconds)
        // Index 7 lies outside the three-entry pattern, so the vibrator is expected to get repeat
        // -1, meaning no repetition, while the call still returns true.
        assertTrue(app.vibratePatternRepeat("[0,100,50]", 7))
        assertEquals(listOf(0L, 100L, 50L), vibrator.pattern.toList())
        assertEquals(-1, vibrator.repeat)
        // Both an empty array and text that is not JSON are rejected with false.
        assertFalse(app.vibratePattern("[]"))
        assertFalse(app.vibratePattern("not json"))
        app.haptic("success")
        // "success" maps to the CONFIRM haptic constant on the decor view.
        assertEquals(HapticFeedbackConstants.CONFIRM, shadowOf(activity.window.decorView).lastHapticFeedbackPerformed())
    }

    @Test
    fun displaySettings() {
        startApp()
        val app = page()
        app.setKeepScreenOn(true)
        app.setSecure(true)
        val flags = activity.window.attributes.flags
        assertTrue(flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 && flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        app.setSecure(false)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        app.setFullscreen(true)
        // Fullscreen shows up as the bar mode "all".
        assertEquals("all", app.getBarMode())
        app.setBrightness(-0.5f)
        // A negative value becomes -1, the window's "use the system brightness" value.
        assertEquals(-1f, activity.window.attributes.screenBrightness)
        app.setBrightness(0f)
        // Zero is raised to 0.01 rather than passed on as 0.
        assertEquals(0.01f, activity.window.attributes.screenBrightness)
    }

    @Test
    fun barsAndShortcuts() {
        startApp()
        val app = page()
        app.setStatusBarColor("#112233")
        app.setNavigationBarColor("#445566")
        // Five hex digits are not a colour, so the status bar keeps #112233.
        app.setStatusBarColor("#12345")   // not a colour: kept
        // A #RRGGBB colour gets full alpha, so #112233 reads back as 0xFF112233.
        assertEquals(0xFF112233.toInt(), (activity.topBar.background as ColorDrawable).color)
        assertEquals(0xFF445566.toInt(), (activity.bottomBar.background as ColorDrawable).color)
        app.setBarMode("status")
        assertEquals("status", app.getBarMode())
        // An unknown mode leaves the current mode as it is, while "false" turns the bars off and
        // reads back as "none".
        app.setBarMode("bogus")
        assertEquals("status", app.getBarMode())
        app.setBarMode("false")
        assertEquals("none", app.getBarMode())
        // The six entries are built with labels and URLs that carry their array index, which lets
        // the published ids be matched to them.
        val six = JSONArray((0..5).map { JSONObject().put("label", "L$it").put("url", "https://appassets.androidplatform.net/p$it") })
        app.setShortcuts(six.toString())
        val published = activity.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts
        // Only the first four entries are published, with ids s0 to s3 taken from their positions;
        // the list is sorted because the order of dynamicShortcuts is not asserted.
        assertEquals(listOf("s0", "s1", "s2", "s3"), published.map { it.id }.sorted())
        assertEquals("https://appassets.androidplatform.net/p2", published.first { it.id == "s2" }.intent!!.dataString)
    }

    @Test
    fun pageKeyValueStore() {
        startApp()
        page().setPref("theme", "dark")
        // Page prefs live in the SharedPreferences file fhta_prefs, which is the file the fsRead
        // escape check in appPrivateFiles aims at.
        assertEquals("dark", activity.getSharedPreferences("fhta_prefs", 0).getString("theme", null))
        assertEquals("dark", page().getPref("theme"))
        page().removePref("theme")
        assertNull(page().getPref("theme"))
    }

    @Test
    fun downloadByUrl() {
        startApp()
        // The file name contains ':' and '?' so the test can check that they are stripped from the
        // saved name.
        page().download("https://example.org/files/a.pdf", "re:port?.pdf")
        val dm = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val req = shadowOf(dm.getRequest(0))
        assertEquals("https://example.org/files/a.pdf", req.uri.toString())
        assertTrue(req.requestHeaders.any { it.first == "User-Agent" })
        // The request goes to the public Downloads directory under its title, and that title is
        // the cleaned file name.
        assertTrue(req.destination.path!!.endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/" + req.title))
        assertFalse(req.title.contains(":") || req.title.contains("?"))
    }

    @Test
    fun saveBase64AsDownload() {
        startApp()
        // The call returns true straight away; the file is written on the bridge's own thread.
        assertTrue(page().saveBase64File("note.txt", "text/plain", "data:text/plain;base64,aGVsbG8="))
        // The toast is the last step of the save, so waiting for it means the event and the file
        // are both in place.
        waitFor { ShadowToast.getLatestToast() != null }
        val saved = event("fhta:saved")!!
        assertTrue(saved.getBoolean("ok"))
        assertEquals("Saved: " + saved.getString("location"), ShadowToast.getTextOfLatestToast())
        assertEquals("hello", File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "note.txt").readText())
        // A data URL without a ;base64 marker is refused with false.
        assertFalse(page().saveBase64File("x.bin", "application/octet-stream", "data:,A"))
    }

    @Test
    fun appPrivateFiles() {
        startApp()
        val app = page()
        assertTrue(app.fsWrite("notes/a.txt", "one", false))
        // With append set to true, the text is added to the end, giving "one+two".
        assertTrue(app.fsWrite("notes/a.txt", "+two", true))
        // Page paths resolve under filesDir/web, not directly under filesDir.
        assertEquals("one+two", File(activity.filesDir, "web/notes/a.txt").readText())
        assertEquals("one+two", app.fsRead("notes/a.txt"))
        // The size is the byte length of "one+two", which is 7.
        JSONArray(app.fsList("notes")).getJSONObject(0).let { assertEquals("a.txt", it.getString("name")); assertEquals(7, it.getInt("size")) }
        // Paths that climb out of the web folder are refused, both on write and on read.
        assertFalse(app.fsWrite("../escape.txt", "x", false))
        assertNull(app.fsRead("../../shared_prefs/fhta_prefs.xml"))
        // Deleting "notes" also removes its contents, so the root listing comes back empty.
        assertTrue(app.fsDelete("notes"))
        assertEquals("[]", app.fsList(""))
    }

    @Test
    fun sharesFilesThroughTheProvider() {
        startApp()
        val app = page()
        app.fsWrite("r.txt", "report", false)
        assertTrue(app.shareAppFile("r.txt", ""))
        // Each share copies the file into cache/shared again, replacing the previous copy, and
        // starts a new chooser.
        assertTrue(app.shareAppFile("r.txt", ""))   // a second share replaces the copy
        val send = chosen()
        assertEquals("text/plain", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // Shared files are exposed through the provider authority package + ".fhta.files", by name
        // only.
        assertEquals("content://com.garvora.shell.fhta.files/r.txt", uri.toString())
        assertEquals("text/plain", activity.contentResolver.getType(uri))
        assertEquals("report", File(activity.cacheDir, "shared/r.txt").readText())
        // The base64 "AQID" must arrive on disk as the bytes 1, 2, 3, which the assertion below
        // checks.
        assertTrue(app.shareFile("p.bin", "application/octet-stream", "AQID"))
        // This discards the chooser started by shareFile, which is not inspected.
        shadowOf(activity).nextStartedActivity
        assertEquals(listOf<Byte>(1, 2, 3), File(activity.cacheDir, "shared/p.bin").readBytes().toList())
        // Sharing a file that does not exist returns false.
        assertFalse(app.shareAppFile("missing.txt", ""))
    }

    @Test
    fun deviceAndAppInfo() {
        startApp()
        // The Android ID is set through Settings.Secure, which is where getDeviceId reads it from.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "abc123")
        shadowOf(activity.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42)
        // A VIEW intent delivered through newIntent becomes the launch URL reported to the page.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("myapp://shop/item")))
        val app = page()
        assertEquals(35, JSONObject(app.getDeviceInfo()).getInt("sdkInt"))
        assertEquals("abc123", app.getDeviceId())
        assertEquals(42, JSONObject(app.getBattery()).getInt("level"))
        assertTrue(app.isOnline())
        assertEquals("com.garvora.shell", JSONObject(app.getAppInfo()).getString("packageName"))
        assertEquals("myapp://shop/item", app.getLaunchUrl())
    }

    @Test
    fun torchUsesTheFlashCamera() {
        startApp()
        val cm = activity.getSystemService(CameraManager::class.java)
        // With no flash camera registered, torch returns false.
        assertFalse(page().torch(true))   // no camera with a flash
        val flash = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        // Camera "0" reports an available flash, so torch switches its torch mode on.
        shadowOf(cm).addCamera("0", flash)
        assertTrue(page().torch(true))
        assertTrue(shadowOf(cm).getTorchMode("0"))
    }

    /** The device's contacts app: answers the picked contact's row. */
    class Contacts : ContentProvider() {
        /**
         * Always reports that it started.
         */
        override fun onCreate() = true
        /**
         * Returns the same row of two values whatever the URI or selection; the projection must
         * name exactly two columns, or addRow throws IllegalArgumentException.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(p).apply { addRow(arrayOf("Ada", "555")) }
        /**
         * The other provider operations do nothing and report no rows changed.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }
}

/** Android's print service: keeps the name of each job the app hands it. */
@Implements(PrintManager::class)
class ShadowPrintJobs {
    /**
     * Stands in for PrintManager.print: it records the job name and returns null, so no print UI
     * or real job is created.
     */
    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? { jobs.add(name); return null }

    companion object {
        /**
         * A single static list shared by every test in the process; nothing clears it
         * automatically.
         */
        @JvmStatic val jobs = mutableListOf<String>()
    }
}
