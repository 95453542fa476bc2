package com.garvora.shell

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: runs MainActivity under Robolectric as Android would, with the shipped config or the
 * file that -Dfhta.config names, prints the URL it loaded and the page events it sent, and saves a
 * PNG of the window (-Dfhta.png, default target/start.png). Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowConfigAssets::class, ShadowRecordingWebView::class, ShadowServiceWorkerController::class], qualifiers = "w411dp-h891dp")
class StartApp {
    @Test
    fun start() {
        System.getProperty("fhta.config")?.takeIf { it.isNotBlank() }?.let { ShadowConfigAssets.config = File(it).readText() }
        setOnline(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val web = shadowOf(activity.webView)
        // Robolectric's WebView loads nothing: finish the page as the WebView would.
        (web.lastLoadedUrl ?: web.lastLoadDataWithBaseURL?.baseUrl)?.let { activity.webView.webViewClient.onPageFinished(activity.webView, it) }
        shadowOf(Looper.getMainLooper()).idle()
        println("Loaded URL: " + (web.lastLoadedUrl ?: web.lastLoadDataWithBaseURL?.baseUrl))
        ShadowRecordingWebView.scripts.forEach { println("Page script: " + it.take(300)) }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("fhta.png") ?: "target/start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: " + png.absolutePath)
    }
}
