/*
 * Exercises DeviceBridge, which the app registers on the WebView as "AndroidAppExt". Each test
 * calls its methods directly and reads the answers the bridge posts back as named events such as
 * "fhta:permissions", "fhta:filePicked", "fhta:location" or "fhta:nfc", most carrying the caller's
 * id. Results reached on the main thread are flushed with idle() and read with event(); results
 * from background threads are waited for by id with awaitEvent. Pickers are answered by feeding
 * activity results back in, and device services are set up through Robolectric shadows. The file
 * also defines a geocoder shadow and an in-memory NFC tag for the address and NFC tests.
 */
package com.garvora.shell

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import app.bridge.DeviceBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowNfcAdapter
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.Locale

/** The page's AndroidAppExt object (DeviceBridge) for permissions, files, location, NFC, review and notifications. */
class DeviceBridgeTest : AppTestSupport() {

    /**
     * Looks the interface up by its JavaScript name on every call; the cast fails if something
     * else is registered under that name.
     */
    private fun ext() = shadowOf(activity.webView).getJavascriptInterface("AndroidAppExt") as DeviceBridge

    /**
     * Grants on the application itself, so later checks pass without any dialog.
     */
    private fun grant(vararg perms: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*perms)

    /** Waits for a background thread to hand its event to the main thread. */
    private fun awaitEvent(name: String, id: String) = await(name) { it.optString("id") == id }

    /**
     * Peeking leaves the intent queued, so answerPicker can still consume it.
     */
    private fun pendingPicker(): Intent = shadowOf(activity).peekNextStartedActivityForResult().intent

    private fun answerPicker(code: Int, data: Intent?) {
        // Consumes the pending for-result intent and delivers code and data to the activity as if
        // the picker had returned.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, code, data)
        idle()
    }

    private fun locationManager() = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * The time defaults to now, giving a fresh fix; tests pass an older time to make a fix stale.
     */
    private fun fix(lat: Double, lng: Double, time: Long = System.currentTimeMillis()) =
        Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; accuracy = 5f; this.time = time }

    @Test
    fun permissionsAreAskedByGroupNameAndReportedPerName() {
        startApp()
        // Group names and raw permission names are mixed. "Camera" and the raw CAMERA name
        // collapse to one request, "location" expands to fine plus coarse, and "wifi" asks for
        // nothing.
        ext().requestPermissions("p1", """["Camera","location","android.permission.CAMERA","wifi"]""")
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), asked.requestedPermissions.toList())
        grant(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, -1, -1))
        val results = event("fhta:permissions")!!.getJSONObject("results")
        // Results come back keyed by each name exactly as the page sent it: both camera names are
        // true, while location and wifi are false.
        assertEquals("""{"Camera":true,"location":false,"android.permission.CAMERA":true,"wifi":false}""", results.toString())
    }

    @Test
    fun pickedDocumentsComeBackAsDataUrls() {
        startApp()
        // The comma list with a space is split into trimmed types, and true allows picking several
        // documents.
        ext().pickFile("f1", "text/plain, image/png", true)
        val picker = pendingPicker()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertEquals(listOf("text/plain", "image/png"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val uri = Uri.parse("content://docs/notes.txt")
        // The resolver serves "hi" for this URI, and the last path segment becomes the file name.
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream("hi".toByteArray()))
        answerPicker(Activity.RESULT_OK, Intent().setData(uri))
        val file = awaitEvent("fhta:filePicked", "f1").getJSONArray("files").getJSONObject(0)
        assertEquals("notes.txt", file.getString("name"))
        // "hi" comes back base64-encoded as aGk=, with the type expected as
        // application/octet-stream here.
        assertEquals("data:application/octet-stream;base64,aGk=", file.getString("dataUrl"))

        ext().pickFile("f2", "", false)
        answerPicker(Activity.RESULT_CANCELED, null)
        // A cancelled picker yields an event with error "cancelled".
        assertEquals("cancelled", event("fhta:filePicked")!!.getString("error"))
    }

    @Test
    fun fileIsWrittenWhereThePickerSays() {
        startApp()
        ext().writeFile("w1", "report?.csv", "text/csv", "a,b", false)
        val picker = pendingPicker()
        // The save picker is a create-document intent carrying the requested MIME type.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        assertEquals("text/csv", picker.type)
        val uri = Uri.parse("content://docs/report.csv")
        val out = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(uri, out)
        answerPicker(Activity.RESULT_OK, Intent().setData(uri))
        // bytes is the count written, which is 3 for "a,b".
        assertEquals(3, awaitEvent("fhta:fileWritten", "w1").getInt("bytes"))
        assertEquals("a,b", out.toString())

        // The flag marks base64 data.
        ext().writeFile("w2", "x.bin", "", "data:application/octet-stream;base64,AAEC", true)
        val out2 = ByteArrayOutputStream()
        // The same URI gets a fresh stream, so out2 holds only this write; "AAEC" is expected to
        // arrive as the bytes 0, 1, 2.
        shadowOf(activity.contentResolver).registerOutputStream(uri, out2)
        answerPicker(Activity.RESULT_OK, Intent().setData(uri))
        awaitEvent("fhta:fileWritten", "w2")
        assertEquals(listOf<Byte>(0, 1, 2), out2.toByteArray().toList())

        ext().writeFile("w3", "x.txt", "text/plain", "x", false)
        answerPicker(Activity.RESULT_CANCELED, null)
        // Cancelling the save picker gives error "cancelled".
        assertEquals("cancelled", event("fhta:fileWritten")!!.getString("error"))
    }

    @Test
    fun imageIsSavedToTheGalleryInTheAppFolder() {
        startApp()
        val image = ByteArrayOutputStream()
        // The stream is registered at the URI the inserted gallery row is expected to receive.
        shadowOf(activity.contentResolver).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), image)
        // An empty name is accepted; the image bytes come from the base64 part of the data URL.
        ext().saveToGallery("g1", "", "data:image/png;base64,iVBORw0KGgo=")
        val saved = awaitEvent("fhta:gallery", "g1")
        assertTrue(saved.toString(), saved.getBoolean("ok"))
        val row = shadowOf(activity.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.uri)
        // The folder is Pictures/ plus the app label with every character other than letters,
        // digits, space, underscore and hyphen removed.
        val label = activity.getAppLabel().replace(Regex("[^A-Za-z0-9 _-]"), "")
        assertEquals("Pictures/$label", row.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("image/png", row.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))

        ext().saveToGallery("g2", "x.jpg", "not base64 !!")
        // Data that is not base64 reports ok false.
        assertFalse(awaitEvent("fhta:gallery", "g2").getBoolean("ok"))
    }

    @Test
    fun smallDeviceCallsAnswerOnlyTheAppsOwnPages() {
        startApp()
        Settings.System.putInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 77)
        // The brightness comes straight from the system setting written just above.
        assertEquals(77, ext().getScreenBrightness())
        ext().cancelVibrate()
        val vibrator = activity.getSystemService(android.os.VibratorManager::class.java)!!.defaultVibrator
        assertTrue(shadowOf(vibrator).isCancelled)
        // With no NFC hardware the status is "unsupported".
        assertEquals("unsupported", ext().nfcStatus())

        activity.webView.webViewClient.onPageStarted(activity.webView, "https://elsewhere.example/", null)
        // Once a page on another origin has started, the same calls answer -1 and an empty string.
        assertEquals(-1, ext().getScreenBrightness())
        assertEquals("", ext().nfcStatus())
    }

    @Test
    fun oneLocationFixFromTheProvider() {
        startApp()
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = locationManager()
        // Only GPS is enabled, so the fix must come from it.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        ext().getLocation("l1", 0)
        shadowOf(lm).simulateLocation(fix(48.85, 2.35))
        idle()
        val got = event("fhta:location")!!
        assertEquals(48.85, got.getDouble("lat"), 1e-9)
        // A live fix is reported with fromLastKnown false.
        assertFalse(got.getBoolean("fromLastKnown"))
    }

    @Test
    fun locationFixFromCacheOrTimeoutOrError() {
        startApp()
        val lm = locationManager()
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        // Refused permission.
        ext().getLocation("l0", 0)
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1, -1))
        // Denying both location permissions answers "permission_denied".
        assertEquals("permission_denied", event("fhta:location")!!.getString("error"))

        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(1.0, 2.0))
        ext().getLocation("l1", 0)
        // A fresh cached fix is answered at once, marked as last known.
        assertTrue(event("fhta:location")!!.getBoolean("fromLastKnown"))

        // An old fix is no answer at once: after 15 s without a new one it is sent as cached.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(1.0, 2.0, System.currentTimeMillis() - 120_000))
        ext().getLocation("l2", 0)
        // The stale fix has produced no event yet for l2.
        assertNull(events().find { it.second.optString("id") == "l2" })
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertTrue(event("fhta:location")!!.getBoolean("fromLastKnown"))

        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null)
        ext().getLocation("l3", 0)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        // With no cached fix and none arriving within 15 s, the answer is "timeout".
        assertEquals("timeout", event("fhta:location")!!.getString("error"))

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        ext().getLocation("l4", 0)
        // With GPS off as well as network, the answer is "location_disabled" straight away.
        assertEquals("location_disabled", event("fhta:location")!!.getString("error"))
    }

    @Test
    fun locationWatchPausesOnStopAndResumesOnStart() {
        startApp()
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = locationManager()
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        ext().startLocationUpdates("w1", 1000, 0f)
        // The watch first reports status "started", then sends each fix as an update.
        assertEquals("started", event("fhta:locationUpdate")!!.getString("status"))
        shadowOf(lm).simulateLocation(fix(10.0, 20.0))
        idle()
        assertEquals(10.0, event("fhta:locationUpdate")!!.getDouble("lat"), 1e-9)

        controller.pause().stop()
        // Stopping the activity posts "paused", and fixes during the pause are not delivered, so
        // the last event is still "paused".
        assertEquals("paused", event("fhta:locationUpdate")!!.getString("status"))
        shadowOf(lm).simulateLocation(fix(11.0, 20.0))
        idle()
        assertEquals("paused", event("fhta:locationUpdate")!!.getString("status"))

        controller.start().resume()
        idle()
        // Starting again posts "resumed", and fixes are delivered again.
        assertEquals("resumed", events().last { it.first == "fhta:locationUpdate" }.second.getString("status"))
        shadowOf(lm).simulateLocation(fix(12.0, 20.0))
        idle()
        assertEquals(12.0, event("fhta:locationUpdate")!!.getDouble("lat"), 1e-9)

        ext().stopLocationUpdates()
        shadowOf(lm).simulateLocation(fix(13.0, 20.0))
        controller.pause().stop().start().resume()
        idle()
        // After stopLocationUpdates, neither a new fix nor a lifecycle cycle restarts the watch,
        // so the last latitude stays 12.
        assertEquals(12.0, event("fhta:locationUpdate")!!.getDouble("lat"), 1e-9)
    }

    @Test
    @Config(shadows = [ShadowPlaceGeocoder::class])
    fun addressForACoordinate() {
        startApp()
        ext().getAddress("a1", 48.8584, 2.2945)
        val found = awaitEvent("fhta:address", "a1")
        // The shadow's two address lines are joined with ", "; street is empty because no
        // thoroughfare is set.
        assertEquals("Av. Gustave Eiffel, 75007 Paris", found.getString("address"))
        assertEquals("FR", found.getString("countryCode"))
        assertEquals("Paris", found.getString("city"))
        assertEquals("", found.getString("street"))
        ext().getAddress("a2", 0.0, 0.0)
        // A coordinate far from the known place returns no address, giving "not_found".
        assertEquals("not_found", awaitEvent("fhta:address", "a2").getString("error"))
        ShadowPlaceGeocoder.present = false
        ext().getAddress("a3", 48.8584, 2.2945)
        // With no geocoder present the answer is "geocoder_unavailable"; the shadow's resetter
        // restores presence for other tests.
        assertEquals("geocoder_unavailable", awaitEvent("fhta:address", "a3").getString("error"))
    }

    @Test
    @Config(shadows = [ShadowTagConnection::class])
    fun nfcReadsAndWritesTags() {
        // The hardware flag and the NFC feature are set before startApp, so the activity finds an
        // adapter.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true)
        startApp()
        val adapter = NfcAdapter.getDefaultAdapter(activity)
        shadowOf(adapter).setEnabled(false)
        assertEquals("disabled", ext().nfcStatus())
        shadowOf(adapter).setEnabled(true)
        assertEquals("ready", ext().nfcStatus())

        // The tag holds one text record "hello" and accepts at most 64 bytes.
        val tag = FakeTag(NdefMessage(NdefRecord.createTextRecord("en", "hello")), maxSize = 64)
        ext().nfcRead("n1")
        // A read turns reader mode on; the first discovered tag answers it and reader mode turns
        // off again.
        assertTrue(shadowOf(adapter).isInReaderMode)
        shadowOf(adapter).dispatchTagDiscovered(tag.tag)
        idle()
        val read = event("fhta:nfc")!!
        assertEquals("read", read.getString("mode"))
        // tagId is the tag's id bytes 0x04 and 0xA1 written as hex.
        assertEquals("04A1", read.getString("tagId"))
        assertEquals("hello", read.getJSONArray("records").getJSONObject(0).getString("value"))
        assertFalse(shadowOf(adapter).isInReaderMode)

        ext().nfcWrite("n2", """[{"type":"uri","value":"https://example.org/"}]""")
        shadowOf(adapter).dispatchTagDiscovered(tag.tag)
        idle()
        assertEquals(1, event("fhta:nfc")!!.getInt("written"))
        // The write replaces the tag's message through ndefWrite and reports one record written.
        assertEquals(Uri.parse("https://example.org/"), tag.message.records[0].toUri())

        ext().nfcWrite("n3", """[{"type":"text","value":"${"x".repeat(80)}"}]""")
        shadowOf(adapter).dispatchTagDiscovered(tag.tag)
        idle()
        // An 80-character text record does not fit the 64-byte limit, giving "too_large".
        assertEquals("too_large", event("fhta:nfc")!!.getString("error"))

        ext().nfcWrite("n4", "[]")
        // An empty record list is refused before any tag is needed.
        assertEquals("bad_records", event("fhta:nfc")!!.getString("error"))
        ext().nfcRead("n5")
        ext().nfcStop()
        // nfcStop ends the pending read with "stopped"; destroying the activity ends the next one
        // with "destroyed".
        assertEquals("stopped", event("fhta:nfc")!!.getString("error"))
        ext().nfcRead("n6")
        controller.pause().stop().destroy()
        assertEquals("destroyed", event("fhta:nfc")!!.getString("error"))
    }

    @Test
    fun reviewFallsBackToTheStoreWithoutPlay() {
        startApp()
        ext().requestReview("r1", true)
        val review = awaitEvent("fhta:review", "r1")
        // Without the Play review flow the answer is "unavailable", and the true flag opens the
        // store page instead.
        assertEquals("unavailable", review.getString("error"))
        assertTrue(review.getBoolean("openedStore"))
        assertEquals("market://details?id=" + activity.packageName, shadowOf(activity).nextStartedActivity.dataString)
        ext().requestReview("r0", false)
        assertFalse(awaitEvent("fhta:review", "r0").getBoolean("openedStore"))
        // With the flag false, no store page is opened.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun reviewTestModeShowsTheFakeReview() {
        startApp("""{"playReviewTest":true}""")
        ext().requestReview("r2", false)
        // The playReviewTest config makes the review report shown.
        assertTrue(awaitEvent("fhta:review", "r2").getBoolean("shown"))
    }

    @Test
    fun cancellingAllNotificationsClearsAlarmsAndStore() {
        startApp()
        grant(Manifest.permission.POST_NOTIFICATIONS)
        val page = shadowOf(activity.webView).getJavascriptInterface("AndroidApp") as app.bridge.WebBridge
        // Scheduling goes through the AndroidApp interface and sets one alarm 60 s ahead.
        page.scheduleNotification(7, "t", "b", System.currentTimeMillis() + 60_000, null, 0, false)
        idle()
        val am = activity.getSystemService(AlarmManager::class.java)!!
        assertEquals(1, shadowOf(am).scheduledAlarms.size)
        val nm = activity.getSystemService(NotificationManager::class.java)!!
        // This notification is posted straight to the manager, not through the bridge, yet
        // cancelAllNotifications must clear it too.
        nm.notify(3, android.app.Notification())
        ext().cancelAllNotifications()
        assertTrue(shadowOf(am).scheduledAlarms.isEmpty())
        // The "fhta_alarms" preferences, which hold scheduled alarms, must be left empty.
        assertTrue(activity.getSharedPreferences("fhta_alarms", 0).all.isEmpty())
        assertEquals(0, shadowOf(nm).allNotifications.size)
    }
}

/** The device's geocoder: one known place near the Eiffel Tower, nothing elsewhere. */
@Implements(Geocoder::class)
class ShadowPlaceGeocoder {
    companion object {
        /**
         * Tests switch presence off through this flag; the resetter sets it back to true between
         * tests.
         */
        @JvmStatic var present = true
        @JvmStatic @Implementation fun isPresent() = present
        @JvmStatic @Resetter fun reset() { present = true }
    }

    /**
     * Returns one address only when both latitude and longitude lie within 0.01 of 48.8584,
     * 2.2945; max is ignored.
     */
    @Implementation
    fun getFromLocation(lat: Double, lng: Double, max: Int): List<Address> =
        if (Math.abs(lat - 48.8584) > 0.01 || Math.abs(lng - 2.2945) > 0.01) emptyList()
        else listOf(Address(Locale.FRANCE).apply {
            // Sets two address lines and no thoroughfare, which is why the bridge reports an empty
            // street.
            setAddressLine(0, "Av. Gustave Eiffel"); setAddressLine(1, "75007 Paris")
            countryCode = "FR"; countryName = "France"; locality = "Paris"; postalCode = "75007"
        })
}

/** Tag connections go to the tag's own service, as on a device (Robolectric's default only keeps a flag). */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
class ShadowTagConnection

/** An NDEF tag held to the device: its service answers reads and writes from memory. */
class FakeTag(var message: NdefMessage, maxSize: Int) {
    /**
     * A dynamic proxy of INfcTag answers calls by method name. Presence and NDEF checks return
     * true, ndefRead returns the current message, and ndefWrite stores args[1] and returns 0. Any
     * other method returns 0, false or null by its return type.
     */
    private val service = Proxy.newProxyInstance(INfcTag::class.java.classLoader, arrayOf(INfcTag::class.java)) { _, m, args ->
        when (m.name) {
            "isTagUpToDate", "isNdef", "isPresent", "ndefIsWritable" -> true
            "ndefRead" -> message
            "ndefWrite" -> { message = args[1] as NdefMessage; 0 }
            "getTechList" -> intArrayOf(1, 6)
            "rediscover", "asBinder" -> null
            else -> if (m.returnType == Int::class.javaPrimitiveType) 0 else if (m.returnType == Boolean::class.javaPrimitiveType) false else null
        }
    } as INfcTag
    /**
     * The id bytes become tagId "04A1". The second extras bundle carries the initial message and
     * maxSize, the limit the oversized write exceeds, and the tag's calls go to the proxy service.
     */
    val tag: Tag = Tag(byteArrayOf(0x04, 0xA1.toByte()), intArrayOf(1, 6),
        arrayOf(Bundle(), Bundle().apply {
            putParcelable("ndefmsg", message); putInt("ndefmaxlength", maxSize); putInt("ndefcardstate", 2); putInt("ndeftype", 2)
        }), 1, 1L, service)
}
