/*
 * Exercises the page-facing WebBridge the way page script would, taking it as the AndroidApp
 * JavaScript interface of the current WebView. Each test then drives a Robolectric shadow
 * (biometric prompt, permission answers, sensor events, text-to-speech, alert dialogs) and checks
 * the latest page event of a given name. Most answers reach the page asynchronously, so tests idle
 * the main looper before reading them. The http tests send real requests to a local PageServer
 * that echoes them back.
 */
package com.garvora.shell

import android.app.AlertDialog
import android.content.DialogInterface
import android.hardware.Sensor
import android.hardware.biometrics.BiometricManager
import android.speech.tts.TextToSpeech
import app.bridge.WebBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.PageServer
import java.util.Locale

/** The page's biometrics, permissions by web name, sensors, speech, dialogs and http. */
class WebBridgeDeviceTest : AppTestSupport() {
    /**
     * Looked up on each call so it always belongs to the activity running at that moment.
     */
    private fun bridge() = shadowOf(activity.webView).getJavascriptInterface("AndroidApp") as WebBridge

    @Test
    fun biometricPromptReportsSuccessAndError() {
        startApp()
        val bm = Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java))
        // biometricAvailable follows the shadowed BiometricManager's answer both ways.
        bm.setCanAuthenticate(false)
        assertFalse(bridge().biometricAvailable())
        bm.setCanAuthenticate(true)
        assertTrue(bridge().biometricAvailable())
        bridge().biometric("b1", "Sign in", "with your finger")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        // On success the event has only id and ok; error appears only on failure.
        assertEquals("""{"id":"b1","ok":true}""", event("fhta:biometric").toString())
        bridge().biometric("b2", "Sign in", "")
        // The prompt's error text comes back as error, with ok false.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED, "No fingerprints")
        idle()
        assertEquals("""{"id":"b2","ok":false,"error":"No fingerprints"}""", event("fhta:biometric").toString())
    }

    @Test
    fun permissionsByWebName() {
        startApp()
        val page = bridge()
        // Names are web permission names: bluetooth reports unavailable, while camera starts at
        // prompt.
        assertEquals("unavailable", page.permissionStatus("bluetooth"))
        assertFalse(page.hasPermission("camera"))
        assertEquals("prompt", page.permissionStatus("camera"))
        page.requestPermission("camera")
        // camera maps to the single Android permission android.permission.CAMERA.
        assertEquals("android.permission.CAMERA", shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        answerPermissions(false)
        assertEquals("""{"name":"camera","granted":false}""", event("fhta:permission").toString())
        assertFalse(page.shouldShowRationale("camera"))
        // After a denial with no rationale to show, the status is blocked rather than prompt.
        assertEquals("blocked", page.permissionStatus("camera"))
        page.requestPermission("location")
        answerPermissions(true)
        assertEquals("""{"name":"location","granted":true}""", event("fhta:permission").toString())
        assertTrue(page.hasPermission("location"))
        assertEquals("granted", page.permissionStatus("location"))
    }

    @Test
    fun sensorsAndCompassSendReadings() {
        startApp()
        // activity.sensors is the listener registered with the SensorManager.
        val sm = shadowOf(activity.sensors.sensorManager)
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { sm.addSensor(it) }
        // Only sensors the device has are listed, by web name; just the accelerometer was added.
        assertEquals("""["accelerometer"]""", bridge().sensorsAvailable())
        // The gyroscope is not present, so starting it returns false.
        assertFalse(bridge().sensorStart("gyroscope", 0))
        assertTrue(bridge().sensorStart("accelerometer", 0))
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, floatArrayOf(1f, 2f, 9.5f)).build())
        idle()
        val reading = event("fhta:sensor")!!
        assertEquals("accelerometer", reading.getString("type"))
        // The event's floats are passed on unchanged, e.g. 9.5 stays 9.5.
        assertEquals("[1,2,9.5]", reading.getJSONArray("values").toString())
        controller.pause()
        // Pausing unregisters running sensors and resuming registers them again.
        assertFalse(sm.hasListener(activity.sensors, accel))
        controller.resume()
        assertTrue(sm.hasListener(activity.sensors, accel))
        bridge().sensorStop("accelerometer")
        idle()
        assertFalse(sm.hasListener(activity.sensors, accel))

        // Without a rotation vector sensor the compass cannot start.
        assertFalse(bridge().compass(true))
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR).also { sm.addSensor(it) }
        assertTrue(bridge().compass(true))
        // The rotation vector (0,0,0,1) is the identity rotation, so the heading is 0.
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, floatArrayOf(0f, 0f, 0f, 1f, 0f)).build())
        idle()
        assertEquals(0.0, event("fhta:compass")!!.getDouble("heading"), 0.001)

        val steps = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER).also { sm.addSensor(it) }
        // Starting steps returns true at once, but the listener is registered only after the
        // permission is granted.
        assertTrue(bridge().sensorStart("steps", 0))
        assertFalse(sm.hasListener(activity.sensors, steps))
        answerPermissions(true)
        assertTrue(sm.hasListener(activity.sensors, steps))
    }

    @Test
    fun speakUsesTextToSpeechOnceItIsReady() {
        startApp()
        // Asked before the engine is ready, the text is held until onInit reports SUCCESS; the tag
        // en-GB becomes Locale.UK.
        bridge().speak("Hello there", "en-GB")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("Hello there", tts.lastSpokenText)
        assertEquals(Locale.UK, tts.currentLanguage)
        bridge().stopSpeaking()
        assertTrue(tts.isStopped)
    }

    @Test
    fun dialogsAndActionSheetsReportTheChoice() {
        startApp()
        bridge().dialog("d1", "Delete?", "This cannot be undone", """["Yes","No","Later"]""")
        idle()
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Buttons are reported by list position: the negative button carries "No", reported as 1.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals("""{"id":"d1","button":1}""", event("fhta:dialog").toString())

        // A blank title shows no title, and empty button text gives a single OK button.
        bridge().dialog("d2", " ", "Saved", "")
        idle()
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertNull(shadowOf(dialog).title?.takeIf { it.isNotEmpty() })
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        dialog.cancel()
        idle()
        // Cancelling the dialog reports button -1.
        assertEquals("""{"id":"d2","button":-1}""", event("fhta:dialog").toString())
        // Button text that is not a JSON array falls back to the single OK button, reported as 0.
        bridge().dialog("d3", "Title", "Text", "{oops")
        idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("""{"id":"d3","button":0}""", event("fhta:dialog").toString())

        bridge().actionSheet("s1", "Share to", """["Mail","Chat"]""")
        idle()
        // Action sheet items are reported like buttons: item 1, "Chat", gives 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).clickOnItem(1)
        idle()
        assertEquals("""{"id":"s1","button":1}""", event("fhta:dialog").toString())
    }

    /**
     * Waits for the http event with this id, since http answers arrive asynchronously.
     */
    private fun httpEvent(id: String) = await("fhta:http") { it.optString("id") == id }

    @Test
    fun httpRequestGoesOutNativelyAndAnswersWithAnEvent() {
        PageServer().use { server ->
            startApp("""{"mode":"url","url":"${server.url("/app/")}","httpProxyPrivate":true}""")
            val request = JSONObject().put("url", server.url("/echo?x=1")).put("method", "POST").put("body", "hi")
                .put("headers", JSONObject().put("X-Token", "t1").put("Authorization", "Bearer secret"))
            bridge().http("h1", request.toString())
            val answer = httpEvent("h1")
            assertTrue(answer.getBoolean("ok"))
            assertEquals(200, answer.getInt("status"))
            val echo = JSONObject(answer.getString("body"))
            assertEquals("POST", echo.getString("method"))
            assertEquals("x=1", echo.getString("query"))
            assertEquals("hi", echo.getString("body"))
            assertEquals("t1", echo.getJSONObject("headers").getString("x-token"))
            // X-Token reaches the server, but the Authorization header does not.
            assertFalse(echo.getJSONObject("headers").has("authorization"))

            // A url with no scheme or host reaches the server as /missing; its 404 returns ok
            // false with the server's body.
            bridge().http("h2", """{"url":"missing"}""")
            val missing = httpEvent("h2")
            assertFalse(missing.getBoolean("ok"))
            assertEquals(404, missing.getInt("status"))
            assertEquals("not found: /missing", missing.getString("body"))
        }
    }

    @Test
    fun httpRefusesPrivateHostsUnlessAllowed() {
        PageServer().use { server ->
            startApp()
            bridge().http("h3", JSONObject().put("url", server.url("/echo")).toString())
            val refused = httpEvent("h3")
            assertEquals(false, refused.getBoolean("ok"))
            assertEquals(0, refused.getInt("status"))
            // Without httpProxyPrivate the loopback address is refused before anything is sent:
            // status 0, with the exception name and the address in error.
            assertEquals("IOException: private address refused: 127.0.0.1", refused.getString("error"))
        }
    }
}
