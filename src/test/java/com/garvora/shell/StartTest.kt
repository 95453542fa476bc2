/*
 * Checks that the shell starts on the bundled site and that reading the app config falls back to
 * defaults. The first test asks the WebView client to answer the start URL itself and compares the
 * served HTML with the shipped asset. The second switches the shadowed config text mid-test, from
 * valid JSON to text that is not JSON to no file at all.
 */
package com.garvora.shell

import app.bridge.loadConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Starting the shell and reading the app config. */
class StartTest : AppTestSupport() {

    @Test
    fun startLoadsTheBundledSiteFromAssets() {
        val app = startApp()
        val web = app.webView
        assertEquals("https://appassets.androidplatform.net/", shadowOf(web).lastLoadedUrl)
        // The client answers the request without any network, so its bytes can be read here; !!
        // fails the test if nothing is intercepted.
        val response = web.webViewClient.shouldInterceptRequest(web, webRequest("https://appassets.androidplatform.net/"))!!
        assertEquals("text/html", response.mimeType)
        val body = response.data.readBytes().toString(Charsets.UTF_8)
        // Only the text between <body> and </body> of the asset must appear in the served page.
        assertTrue(body.contains(File("src/main/assets/www/index.html").readText().substringAfter("<body>").substringBefore("</body>")))
    }

    @Test
    fun configFallsBackToDefaults() {
        val app = startApp("""{"mode":"url","url":"https://example.org/app/","theme":"dark"}""")
        assertEquals("https://example.org/app/", shadowOf(app.webView).lastLoadedUrl)
        assertEquals("dark", loadConfig(app).theme)
        // Text that is not JSON gives an empty config object rather than an error.
        ShadowConfigAssets.config = "not json"
        assertEquals(0, loadConfig(app).json.length())
        // The shadow now throws FileNotFoundException for the config path, so this covers an
        // absent file.
        ShadowConfigAssets.missing = true
        val defaults = loadConfig(app)
        assertEquals(0, defaults.json.length())
        assertEquals("auto", defaults.theme)
        assertEquals("index.html", defaults.startPath)
    }
}
