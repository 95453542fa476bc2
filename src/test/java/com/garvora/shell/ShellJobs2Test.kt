/*
 * Drives MainActivity through Robolectric for permissions, cache cleanup, the splash screen, the
 * file chooser and activity results. Permission requests come from the AndroidApp WebBridge and
 * from launchPermissions in config. Most bridge calls are followed by idle so that main-looper
 * work has run before the assertions. Prompts and started activities are completed by feeding
 * onRequestPermissionsResult and receiveResult back in. Answers reach the page as fhta: events,
 * read with event.
 */
package com.garvora.shell

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.TextureView
import android.view.ViewGroup
import android.widget.TextView
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import app.bridge.WebBridge
import app.shell.sharedCacheDir
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** Permissions, housekeeping, the splash screen, the page's file chooser and activity results. */
class ShellJobs2Test : AppTestSupport() {

    /**
     * Getters rather than stored values, so they follow the current activity after a restart.
     */
    private val web get() = activity.webView
    private val app get() = RuntimeEnvironment.getApplication()
    private val bridge get() = shadowOf(web).getJavascriptInterface("AndroidApp") as WebBridge
    private val GRANTED = PackageManager.PERMISSION_GRANTED
    private val DENIED = PackageManager.PERMISSION_DENIED

    @Test
    fun permissionRequestsAskOnlyWhatIsMissingAndNeedAllOfIt() {
        startApp()
        // Coarse location is already granted, so a location request prompts only for fine
        // location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        bridge.requestPermission("location")
        idle()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions)
        // Only a lower bound is fixed for the request code, not an exact value.
        assertTrue(request.requestCode >= 100)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(DENIED))
        idle()
        assertFalse(event("fhta:permission")!!.getBoolean("granted"))
        // A denied permission is remembered in the asked set of the fhta_perm preferences.
        assertTrue(app.getSharedPreferences("fhta_perm", Context.MODE_PRIVATE).getStringSet("asked", null)!!
            .contains(Manifest.permission.ACCESS_FINE_LOCATION))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        bridge.requestPermission("location")
        idle()
        // Once granted, location answers true with no new prompt: the last request code is
        // unchanged.
        assertTrue(event("fhta:permission")!!.getBoolean("granted"))
        assertEquals(request.requestCode, shadowOf(activity).lastRequestedPermission.requestCode)
        bridge.requestPermission("contacts")
        idle()
        // contacts answers false, as its permission was never granted.
        assertFalse(event("fhta:permission")!!.getBoolean("granted"))
    }

    @Test
    fun launchPermissionsAreAskedOnce() {
        val config = """{"launchPermissions":["android.permission.CAMERA","android.permission.READ_CONTACTS","android.permission.RECORD_AUDIO"]}"""
        startApp(config)
        val request = shadowOf(activity).lastRequestedPermission
        // Of the three configured permissions, only CAMERA and RECORD_AUDIO are prompted for,
        // together in one request.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), request.requestedPermissions)
        // One grant and one denial still complete the launch request with done true.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(GRANTED, DENIED))
        idle()
        assertTrue(event("fhta:launchPermissions")!!.getBoolean("done"))
        controller.pause().stop().destroy()
        startApp(config)
        // A second start with the same config prompts for nothing.
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun housekeepingDeletesDayOldTemporaryFiles() {
        // 25 hours ago, just over one day.
        val old = System.currentTimeMillis() - 25 * 3600_000L
        val shared = File(sharedCacheDir(app), "note.txt")
        val recording = File(app.cacheDir, "rec_1.m4a")
        val kept = File(app.cacheDir, "other.bin")
        val fresh = File(app.cacheDir, "photo_2.jpg")
        for (f in listOf(shared, recording, kept, fresh)) f.writeText("x")
        // Only shared, recording and kept are aged; fresh keeps its current time.
        for (f in listOf(shared, recording, kept)) f.setLastModified(old)
        startApp()
        val until = System.currentTimeMillis() + 5000
        // Polls every 20 ms for up to five seconds instead of asserting right after startApp.
        while ((shared.exists() || recording.exists()) && System.currentTimeMillis() < until) Thread.sleep(20)
        assertFalse(shared.exists())
        assertFalse(recording.exists())
        // An old file named other.bin survives, as does the recent photo_2.jpg.
        assertTrue(kept.exists())
        assertTrue(fresh.exists())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun splashShowsUntilThePageHasLoaded() {
        // A long tagline and a minimum display time of 3000 ms.
        startApp("""{"splash":{"tagline":"Orchard Market - fresh daily, every day of the week, all year round","loader":"circle","minMs":3000}}""")
        val splash = activity.splash!!
        assertEquals(activity.window.decorView, splash.parent)
        val tagline = ((splash as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(1) as TextView
        // NATIVE graphics mode lays out real text, so this checks that the tagline wraps and its
        // view is tall enough for every line plus padding.
        assertTrue(tagline.lineCount > 1 && tagline.height >= tagline.layout.height + tagline.totalPaddingTop)
        // The page finishing does not remove the splash before minMs. After four more seconds of
        // looper time, it is detached and activity.splash is null.
        web.webViewClient.onPageFinished(web, "https://appassets.androidplatform.net/")
        idle()
        assertNotNull(splash.parent)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertNull(activity.splash)
        assertNull(splash.parent)
    }

    @Test
    fun splashVideoPlaysOnceAndCanBeSkipped() {
        // A 16-byte file at fhta/splash.mp4 is enough for the splash to hold a TextureView.
        ShadowConfigAssets.files["fhta/splash.mp4"] = ByteArray(16)
        val config = """{"splash":{"video":{"when":"first"}}}"""
        startApp(config)
        val splash = activity.splash as ViewGroup
        assertTrue((0 until splash.childCount).any { splash.getChildAt(it) is TextureView })
        web.webViewClient.onPageFinished(web, "https://appassets.androidplatform.net/")
        // Two seconds after load, the video splash is still attached; a click then removes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNotNull(splash.parent)
        splash.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(splash.parent)
        controller.pause().stop().destroy()
        // With when set to first, the second start shows no video, and that splash is gone within
        // 11 seconds.
        startApp(config)
        val again = activity.splash as ViewGroup
        assertFalse((0 until again.childCount).any { again.getChildAt(it) is TextureView })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertNull(again.parent)
    }

    @Test
    fun fileChooserReturnsPickedFilesOrTheCameraCapture() {
        startApp()
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" }
        })
        // Starts as non-null, so a later null proves the cancel path reported.
        var result: Array<Uri>? = arrayOf()
        val callback = ValueCallback<Array<Uri>?> { result = it }
        web.webChromeClient!!.onShowFileChooser(web, callback as ValueCallback<Array<Uri?>>, chooserParams("image/*"))
        idle()
        val ask = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), ask.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(GRANTED))
        val started = shadowOf(activity).nextStartedActivityForResult
        // The chooser is started with request code 42; its single initial intent is the capture,
        // whose EXTRA_OUTPUT names a file in the shared cache directory.
        assertEquals(42, started.requestCode)
        val capture = started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
        val output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The capture file is filled before the result arrives, and an OK result with no data
        // intent delivers the output URI.
        File(sharedCacheDir(app), output.lastPathSegment!!).writeBytes(byteArrayOf(1, 2, 3))
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(output), result)

        // For a PDF chooser, the URI in the result data is returned.
        web.webChromeClient!!.onShowFileChooser(web, callback as ValueCallback<Array<Uri?>>, chooserParams("application/pdf"))
        val picker = shadowOf(activity).nextStartedActivityForResult
        val picked = Uri.parse("content://docs/1")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), result)
        web.webChromeClient!!.onShowFileChooser(web, callback as ValueCallback<Array<Uri?>>, chooserParams("application/pdf"))
        // A cancelled chooser reports null to the callback.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(result)
    }

    @Test
    fun activityResultsReachTheirCallbackOrCancelWhenNothingStarts() {
        startApp()
        bridge.pickContact("c1")
        idle()
        val started = shadowOf(activity).nextStartedActivityForResult
        // Contact picking is started with request code 1000, and cancelling still answers the page
        // with the id and cancelled.
        assertEquals(1000, started.requestCode)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertEquals("c1", event("fhta:contact")!!.getString("id"))
        assertTrue(event("fhta:contact")!!.getBoolean("cancelled"))
        // With checkActivities on, starting an unresolvable intent fails, and pickContact then
        // answers c2 as cancelled rather than leaving it pending.
        shadowOf(app).checkActivities(true)
        bridge.pickContact("c2")
        idle()
        assertEquals("c2", event("fhta:contact")!!.getString("id"))
        assertTrue(event("fhta:contact")!!.getBoolean("cancelled"))
    }

    /**
     * Single-file open mode, one accept type and capture off.
     */
    private fun chooserParams(accept: String) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(accept)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }
}
