/*
 * Drives the AndroidAppExt DeviceBridge through audio recording. start grants the given runtime
 * permissions before startApp and then keeps the bridge in ext. speak writes a fixed 3000-byte
 * pattern into the output path the shadowed recorder was given, as the microphone would. Results
 * are read from the fhta:recording and fhta:audioFile events. The tests cover a recording returned
 * as a data URL, a named recording kept in the cache and read back as base64, and the permission,
 * too-short, interrupted and undeclared-microphone cases.
 */
package com.garvora.shell

import android.Manifest
import android.content.pm.PackageManager
import android.util.Base64
import app.bridge.DeviceBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Audio recording and a kept recording as base64. */
class RecordingTest : AppTestSupport() {
    private lateinit var ext: DeviceBridge
    /**
     * Byte values repeat 0 to 255, so the base64 comparison checks each byte's position; the size
     * gives the expected bytes count of 3000.
     */
    private val audio = ByteArray(3000) { it.toByte() }

    /**
     * Grants are made before startApp so they already hold when the activity starts.
     */
    private fun start(vararg granted: String) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*granted)
        startApp()
        ext = shadowOf(activity.webView).getJavascriptInterface("AndroidAppExt") as DeviceBridge
    }

    /** The microphone fills the file the recorder writes. */
    private fun speak(): File = File(shadowOf(ext.recorder!!).outputPath).also { it.writeBytes(audio) }

    @Test
    fun recordingStopsWithTheAudioAsDataUrl() {
        start(Manifest.permission.RECORD_AUDIO)
        ext.startRecording("r1")
        assertEquals("recording", event("fhta:recording")!!.getString("status"))
        val file = speak()
        ext.stopRecording("r1")
        val done = await("fhta:recording") { it.has("dataUrl") }
        // An unnamed recording comes back as an audio/mp4 data URL with unwrapped base64,
        // interrupted false and an empty path, and its file no longer exists.
        assertEquals("data:audio/mp4;base64," + Base64.encodeToString(audio, Base64.NO_WRAP), done.getString("dataUrl"))
        assertEquals(3000, done.getInt("bytes"))
        assertFalse(done.getBoolean("interrupted"))
        assertEquals("", done.getString("path"))
        assertFalse(file.exists())
    }

    @Test
    fun keptRecordingIsReadAsBase64() {
        start(Manifest.permission.RECORD_AUDIO)
        // The name keeps only its last segment, with the space turned into an underscore and .m4a
        // appended. So /sdcard/my memo becomes my_memo.m4a in the cache directory, and the file is
        // kept after stop.
        ext.startRecordingAs("r2", "/sdcard/my memo")
        val file = speak()
        assertEquals(File(activity.cacheDir, "my_memo.m4a"), file)
        ext.stopRecording("r2")
        assertEquals(file.path, await("fhta:recording") { it.has("path") }.getString("path"))
        assertTrue(file.exists())
        // The ../ prefix does not lead outside the cache directory: the read still returns
        // my_memo.m4a and reports that bare file name.
        ext.audioFileBase64("a1", "../my_memo.m4a")
        val read = await("fhta:audioFile") { it.getString("id") == "a1" }
        assertEquals(Base64.encodeToString(audio, Base64.NO_WRAP), read.getString("base64"))
        assertEquals("my_memo.m4a", read.getString("fileName"))
        // A name with no file behind it gives error not_found instead of base64.
        ext.audioFileBase64("a2", "gone.m4a")
        assertEquals("not_found", await("fhta:audioFile") { it.getString("id") == "a2" }.getString("error"))
    }

    @Test
    fun recordingErrorsAndInterruption() {
        start()
        ext.startRecording("r3")
        val req = shadowOf(activity).lastRequestedPermission
        // Denying the prompt ends the start with permission_denied, and a later stop reports
        // not_recording.
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("permission_denied", event("fhta:recording")!!.getString("error"))
        ext.stopRecording("r3")
        assertEquals("not_recording", event("fhta:recording")!!.getString("error"))

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ext.startRecording("r4")
        // Stopping before any audio was written reports too_short.
        ext.stopRecording("r4")
        assertEquals("too_short", event("fhta:recording")!!.getString("error"))

        ext.startRecording("r5")
        speak()
        // Pausing and stopping the activity mid-recording still delivers the audio, marked
        // interrupted.
        controller.pause().stop()
        val stopped = await("fhta:recording") { it.has("dataUrl") }
        assertTrue(stopped.getBoolean("interrupted"))
    }

    @Test
    fun microphoneNotDeclaredIsReported() {
        val app = RuntimeEnvironment.getApplication()
        // RECORD_AUDIO is dropped from the requested permissions, so the bridge reports the
        // microphone as not enabled even though it is granted at runtime.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).requestedPermissions = arrayOf(Manifest.permission.INTERNET)
        start(Manifest.permission.RECORD_AUDIO)
        ext.startRecording("r6")
        assertEquals("Microphone permission not enabled for this app", event("fhta:recording")!!.getString("error"))
    }
}
