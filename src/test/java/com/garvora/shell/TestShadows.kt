package com.garvora.shell

import android.content.res.AssetManager
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowArscAssetManager14
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.FileNotFoundException
import java.io.InputStream

/** Hands the app the config a test or the start gives in place of assets/fhta/config.json. */
@Implements(AssetManager::class)
class ShadowConfigAssets : ShadowArscAssetManager14() {
    @RealObject lateinit var real: AssetManager

    @Implementation
    fun open(fileName: String, accessMode: Int): InputStream {
        if (fileName == CONFIG && missing) throw FileNotFoundException(fileName)
        config?.takeIf { fileName == CONFIG }?.let { return it.byteInputStream() }
        files[fileName]?.let { return it.inputStream() }
        // A missing file throws FileNotFoundException as on a device, not wrapped by the reflective call.
        return try {
            Shadow.directlyOn(real, AssetManager::class.java, "open",
                ClassParameter.from(String::class.java, fileName), ClassParameter.from(Int::class.javaPrimitiveType, accessMode))
        } catch (e: RuntimeException) { throw (e.cause as? java.io.IOException) ?: e }
    }

    companion object {
        const val CONFIG = "fhta/config.json"
        /** The config's text; null = the shipped asset. */
        @JvmStatic var config: String? = null
        /** True = no config.json at all. */
        @JvmStatic var missing = false
        /** Asset files a test adds beside the shipped ones: path (e.g. "www/a.html") to bytes. */
        @JvmStatic val files = mutableMapOf<String, ByteArray>()
    }
}

/** Keeps every script the app runs in a WebView, so the page events can be read in order. */
@Implements(WebView::class)
class ShadowRecordingWebView : ShadowWebView() {
    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    /** Load progress of the page (0-100); Robolectric loads nothing, so a test sets it. */
    var pageProgress = 0
    @Implementation
    fun getProgress(): Int = pageProgress

    /** The device's WebView hands out a print adapter for its page; Robolectric's gives none. */
    @Implementation
    fun createPrintDocumentAdapter(name: String): android.print.PrintDocumentAdapter = object : android.print.PrintDocumentAdapter() {
        override fun onLayout(a: android.print.PrintAttributes?, b: android.print.PrintAttributes?, c: android.os.CancellationSignal?, d: LayoutResultCallback?, e: android.os.Bundle?) {}
        override fun onWrite(a: Array<out android.print.PageRange>?, b: android.os.ParcelFileDescriptor?, c: android.os.CancellationSignal?, d: WriteResultCallback?) {}
    }

    companion object {
        @JvmStatic val scripts = mutableListOf<String>()
    }
}

/** The device's WebView provides the service-worker controller; Robolectric has none. */
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        /** The client the app registered: it answers the service worker's requests. */
        @JvmStatic var client: ServiceWorkerClient? = null

        @JvmStatic @Implementation
        fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
            override fun setServiceWorkerClient(c: ServiceWorkerClient?) { client = c }
        }
    }
}
