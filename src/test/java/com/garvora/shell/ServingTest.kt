/*
 * Tests the request interception that serves the app. get passes a request to the WebView client's
 * shouldInterceptRequest and returns the response, or null when the WebView should load the URL
 * itself. Bundled files are placed in ShadowConfigAssets under www/. activateUpdate writes a
 * content update in the layout RollupManager reads: hash-named blobs, a manifest and the active id
 * in prefs. The tests cover path resolution, MIME types and headers, updates replacing the bundle,
 * refusal of marked files, HTML rewriting, the retry page, scripts run at page start and finish,
 * and the proxy endpoint against a local PageServer.
 */
package com.garvora.shell

import android.util.Base64
import android.webkit.WebResourceResponse
import app.bridge.RollupManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.PageServer
import java.io.File
import java.security.MessageDigest

/** The asset host, content-update files, protected files, HTML processing, retry, page scripts, the proxy. */
class ServingTest : AppTestSupport() {
    /**
     * The origin the bundled site is served from.
     */
    private val host = "https://appassets.androidplatform.net"

    /**
     * RollupManager.currentLoaded is static, so it is cleared after each test to keep one test's
     * update from reaching the next.
     */
    @After
    fun forgetUpdate() { RollupManager.currentLoaded = false }

    private fun get(url: String, method: String = "GET", headers: Map<String, String> = emptyMap()): WebResourceResponse? =
        activity.webView.webViewClient.shouldInterceptRequest(activity.webView, webRequest(url, method, headers))

    /**
     * Consumes the response stream, so each response can be read only once.
     */
    private fun WebResourceResponse.text() = data.readBytes().toString(Charsets.UTF_8)

    /**
     * Stores text bytes under an asset path such as www/app.js in ShadowConfigAssets.files.
     */
    private fun asset(path: String, text: String) { ShadowConfigAssets.files[path] = text.toByteArray() }

    @Test
    fun bundledSiteServesFoldersPagesAndSpaFallback() {
        asset("www/about/index.html", "<p>about</p>")
        asset("www/docs.html", "<p>docs</p>")
        asset("www/app.js", "var a=1")
        asset("www/logo.png", "PNG")
        // With jsBridge off and no httpProxy, HTML is served untouched, so bodies can be compared
        // exactly.
        startApp("""{"jsBridge":false}""")
        // The expected fallback body is the project's real index.html, read from the source tree.
        val index = File("src/main/assets/www/index.html").readText()
        assertEquals("<p>about</p>", get("$host/about")!!.text())
        assertEquals("<p>about</p>", get("$host/about/")!!.text())
        // Without the bridge and httpProxy, HTML is served as it is.
        assertEquals("<p>docs</p>", get("$host/docs")!!.text())
        // A route with no extension and no file gets the root index.html with status 200.
        val spa = get("$host/shop/item/7")!!
        assertEquals(200, spa.statusCode)
        assertEquals(index, spa.text())
        val js = get("$host/app.js")!!
        // Text types carry utf-8 while PNG has no encoding; both get a wildcard CORS header and
        // no-cache.
        assertEquals("text/javascript" to "utf-8", js.mimeType to js.encoding)
        assertEquals(mapOf("Access-Control-Allow-Origin" to "*", "Cache-Control" to "no-cache"), js.responseHeaders)
        val png = get("$host/logo.png")!!
        assertEquals("image/png" to null, png.mimeType to png.encoding)
        // A missing file and a percent-encoded .. segment both get the 404 page, so an encoded
        // parent step does not reach a file outside the www root.
        for (miss in listOf("/missing.png", "/%2E%2E/www/index.html")) {
            val notFound = get(host + miss)!!
            assertEquals(404, notFound.statusCode)
            assertTrue(notFound.text().contains("Page not found"))
        }
        // Other hosts, and the proxy path while httpProxy is off, are left to the WebView.
        assertNull(get("https://example.org/app.js"))
        assertNull(get("$host/__fhta_proxy?u=http%3A%2F%2Fexample.org%2F"))
        // The service worker's requests take the same way.
        val sw = ShadowServiceWorkerController.client!!.shouldInterceptRequest(webRequest("$host/docs"))!!
        assertEquals("<p>docs</p>", sw.text())
    }

    @Test
    fun siteOptionsAddIsolationHeadersAndTurnOffTheFallback() {
        asset("www/a.css", "b{}")
        // crossOriginIsolated adds the COOP and COEP headers, and spaFallback false makes an
        // unmatched route a 404.
        startApp("""{"crossOriginIsolated":true,"spaFallback":false}""")
        val css = get("$host/a.css")!!
        assertEquals("text/css", css.mimeType)
        assertEquals("same-origin", css.responseHeaders["Cross-Origin-Opener-Policy"])
        assertEquals("credentialless", css.responseHeaders["Cross-Origin-Embedder-Policy"])
        assertEquals(404, get("$host/shop/item")!!.statusCode)
    }

    /** Activates content update 1 of kind "files" as RollupManager stores it: manifest, blobs, prefs. */
    private fun activateUpdate(files: Map<String, ByteArray>, notices: JSONObject = JSONObject()) {
        // Each blob is stored under b/ named by its lowercase hex SHA-256, and listed per path as
        // [hash, size]; the first map key becomes the entry.
        val dir = RollupManager.getRollupDir(activity)
        val list = JSONObject()
        for ((path, bytes) in files) {
            val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            File(dir, "b/$sha").apply { parentFile!!.mkdirs() }.writeBytes(bytes)
            list.put(path, org.json.JSONArray().put(sha).put(bytes.size))
        }
        val manifest = JSONObject().put("v", 1).put("package", activity.packageName).put("version", 1).put("kind", "files")
            .put("entry", files.keys.first()).put("files", list).put("notices", notices)
        File(dir, "m/1.json").apply { parentFile!!.mkdirs() }.writeText(manifest.toString())
        // commit writes synchronously, so the active id is stored before the test's next request.
        RollupManager.getPrefs(activity).edit().putInt("active", 1).commit()
        RollupManager.currentLoaded = false
    }

    @Test
    fun activeContentUpdateServesItsOwnFiles() {
        asset("www/old.html", "<p>bundled</p>")
        startApp("""{"jsBridge":false}""")
        activateUpdate(mapOf("index.html" to "<p>updated</p>".toByteArray(), "news/index.html" to "<p>news</p>".toByteArray()))
        // With the update active, / and /news/ resolve to the index.html entries inside the
        // update.
        assertEquals("<p>updated</p>", get("$host/")!!.text())
        assertEquals("<p>news</p>", get("$host/news/")!!.text())
        // The update replaces the bundled site as a whole.
        assertEquals(404, get("$host/old.html")!!.statusCode)
    }

    @Test
    fun protectedFilesAreRefusedAndPlainOnesServed() {
        // Content that begins with the FHTE bytes is refused with 404, while text beginning FHT
        // without the E is served as is.
        val marked = "FHTE".toByteArray() + ByteArray(40) { 1 }
        ShadowConfigAssets.files["www/secret.html"] = marked
        asset("www/plain.txt", "FHT plain")
        val hex64 = "ab".repeat(32)
        // k1 and k2 are 64 hex digits each, that is 32 bytes.
        startApp("""{"jsBridge":false,"update":{"k1":"$hex64","k2":"${"cd".repeat(32)}"}}""")
        assertEquals(404, get("$host/secret.html")!!.statusCode)
        assertEquals("FHT plain", get("$host/plain.txt")!!.text())
        // In a content update, with the key the config derives, a marked file is refused too.
        activateUpdate(mapOf("index.html" to "<p>u</p>".toByteArray(), "s.html" to marked))
        assertEquals(404, get("$host/s.html")!!.statusCode)
        assertEquals("<p>u</p>", get("$host/")!!.text())
    }

    @Test
    fun htmlGetsCharsetBridgeScriptAndProxiedLinks() {
        ShadowConfigAssets.files["www/latin.html"] =
            "<html><head><meta charset=\"windows-1252\"></head><body>caf\u00e9</body></html>".toByteArray(Charsets.ISO_8859_1)
        // The file opens with the UTF-8 byte order mark, which the served text no longer has,
        // since it starts at the script.
        ShadowConfigAssets.files["www/bom.html"] = byteArrayOf(-17, -69, -65) + "<p><img src=\"http://cdn.example/a.png\" srcset=\"http://cdn.example/b.png 2x\"></p>".toByteArray()
        startApp("""{"httpProxy":true}""")
        val latin = get("$host/latin.html")!!
        // A windows-1252 page is decoded with its declared charset and re-served as UTF-8, so é
        // survives. The bridge script is placed right after head.
        assertEquals("utf-8", latin.encoding)
        val text = latin.text()
        assertTrue(text.startsWith("<html><head><script>(function(w){if(w.fhta)return;"))
        assertTrue(text.endsWith("</script><meta charset=\"windows-1252\"></head><body>caf\u00e9</body></html>"))
        val bom = get("$host/bom.html")!!.text()
        assertTrue(bom.startsWith("<script>"))
        // Absolute http URLs in src and srcset are rewritten to the same-origin proxy path with
        // the target percent-encoded; the 2x descriptor stays.
        assertTrue(bom.endsWith("</script><p><img src=\"/__fhta_proxy?u=http%3A%2F%2Fcdn.example%2Fa.png\" srcset=\"/__fhta_proxy?u=http%3A%2F%2Fcdn.example%2Fb.png 2x\"></p>"))
    }

    @Test
    fun bigHtmlGetsTheScriptInItsFirstPart() {
        // Over four million characters, so the body is far larger than an ordinary page.
        val big = "<html><head></head><body>" + "x".repeat(4200000) + "</body></html>"
        asset("www/big.html", big)
        startApp()
        val served = get("$host/big.html")!!.text()
        assertTrue(served.startsWith("<html><head><script>(function(w){"))
        // The non-greedy pattern strips each inserted script; any other change or a misplaced
        // script breaks the equality.
        assertEquals(big, served.replace(Regex("<script>.*?</script>"), ""))
    }

    @Test
    fun retryEndpointRedirectsToTheStartOrShowsMaintenance() {
        // An update block with no keys; retry then answers with a script that replaces the
        // location with the site root, marked no-store.
        startApp("""{"update":{}}""")
        val retry = get("$host/__fhta_retry")!!
        assertEquals("no-store", retry.responseHeaders["Cache-Control"])
        assertEquals("<!doctype html><script>location.replace(${JSONObject.quote("$host/")})</script>", retry.text())
        // When the active update's notices hold maintenance, retry shows its title and text with a
        // link back to retry.
        activateUpdate(mapOf("index.html" to "<p>u</p>".toByteArray()),
            JSONObject().put("maintenance", JSONObject().put("title", "Back soon").put("text", "We are updating")))
        val page = get("$host/__fhta_retry")!!.text()
        assertTrue(page.contains("<h1>Back soon</h1><p>We are updating</p>"))
        assertTrue(page.contains("href=\"$host/__fhta_retry\""))
    }

    @Test
    fun pageScriptsRunAtStartAndFinish() {
        // In url mode, page start runs the bridge script first and the CSS injector last. Page
        // finish runs the bridge again, a CSS check, the long-press rule and the custom JS.
        val app = startApp("""{"mode":"url","url":"https://example.org/","injectCss":"body{color:red}","injectJs":"go() // x","disableLongPress":true}""")
        val client = app.webView.webViewClient
        // Clearing first means each list holds only what one callback evaluated.
        ShadowRecordingWebView.scripts.clear()
        client.onPageStarted(app.webView, "https://example.org/", null)
        val atStart = ShadowRecordingWebView.scripts.toList()
        assertTrue(atStart[0].startsWith("(function(w){if(w.fhta)return;"))
        assertTrue(atStart.last().contains("s.id='__fhta_css';s.textContent=\"body{color:red}\""))
        ShadowRecordingWebView.scripts.clear()
        client.onPageFinished(app.webView, "https://example.org/")
        val atFinish = ShadowRecordingWebView.scripts.first()
        assertTrue(atFinish.startsWith("(function(w){if(w.fhta)return;"))
        assertTrue(atFinish.contains("if(document.getElementById('__fhta_css'))return;"))
        assertTrue(atFinish.contains("-webkit-touch-callout:none"))
        // The custom JS ends in a line comment, so the newline before the closing brace keeps the
        // comment from swallowing it.
        assertTrue(atFinish.endsWith("try{go() // x\n}catch(e){console.error(e)}"))
        // Bundled pages carry the bridge script in their HTML, so it is not run again at start.
        ShadowRecordingWebView.scripts.clear()
        // A page from the asset host gets no bridge script at start.
        client.onPageStarted(app.webView, "$host/", null)
        assertFalse(ShadowRecordingWebView.scripts.any { it.startsWith("(function(w){if(w.fhta)") })
    }

    @Test
    fun proxyFetchesForThePageWithCors() {
        PageServer().use { server ->
            startApp("""{"httpProxy":true,"httpProxyPrivate":true,"userAgent":"ShellUA/1"}""")
            val echo = get("$host/__fhta_proxy?u=" + android.net.Uri.encode(server.url("/echo?q=1")), "POST",
                mapOf("X-Key" to "k", "Cookie" to "c=1", "Authorization" to "t"))!!
            assertEquals(200, echo.statusCode)
            assertEquals("*", echo.responseHeaders["Access-Control-Allow-Origin"])
            val sent = JSONObject(echo.text())
            assertEquals("POST" to "q=1", sent.getString("method") to sent.getString("query"))
            assertEquals("k" to "ShellUA/1", sent.getJSONObject("headers").getString("x-key") to sent.getJSONObject("headers").getString("user-agent"))
            // The page's Cookie and Authorization headers are not forwarded, while X-Key is.
            assertFalse(sent.getJSONObject("headers").has("cookie") || sent.getJSONObject("headers").has("authorization"))
            // A request body travels base64-encoded in the b query parameter.
            val body = Base64.encodeToString("a=1".toByteArray(), Base64.NO_WRAP)
            val posted = JSONObject(get("$host/__fhta_proxy?u=" + android.net.Uri.encode(server.url("/echo")) + "&b=" + android.net.Uri.encode(body), "POST")!!.text())
            assertEquals("a=1", posted.getString("body"))
            // An upstream 404 is passed through as the response status.
            val missing = get("$host/__fhta_proxy?u=" + android.net.Uri.encode(server.url("/nothing")))!!
            assertEquals(404, missing.statusCode)
        }
    }

    @Test
    fun proxyRewritesHlsPlaylists() {
        PageServer().use { server ->
            server.put("/live/index.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXTINF:4,\nseg1.ts\nhttps://cdn.example/seg2.ts\n")
            startApp("""{"httpProxy":true,"httpProxyPrivate":true}""")
            val list = get("$host/__fhta_proxy?u=" + android.net.Uri.encode(server.url("/live/index.m3u8")))!!
            assertEquals("#EXTM3U\n#EXTINF:4,\n/__fhta_proxy?u=" + android.net.Uri.encode(server.url("/live/seg1.ts")) + "\nhttps://cdn.example/seg2.ts\n", list.text())
        }
    }

    @Test
    fun proxyRefusesWhatItMayNotFetch() {
        PageServer().use { server ->
            val app = startApp("""{"httpProxy":true}""")
            val target = "$host/__fhta_proxy?u=" + android.net.Uri.encode(server.url("/echo"))
            // A preflight OPTIONS request is answered with 204.
            assertEquals(204, get(target, "OPTIONS")!!.statusCode)
            assertEquals(400 to "missing url", get("$host/__fhta_proxy")!!.let { it.statusCode to it.text() })
            // A request with no u parameter and an ftp target each get 400 with a short plain-text
            // reason.
            assertEquals(400 to "bad url", get("$host/__fhta_proxy?u=ftp%3A%2F%2Fx")!!.let { it.statusCode to it.text() })
            // A loopback server needs httpProxyPrivate.
            val refused = get(target)!!
            assertEquals(502 to "IOException: private address refused: 127.0.0.1", refused.statusCode to refused.text())
            // A page from another origin may not use the proxy.
            app.webView.webViewClient.onPageStarted(app.webView, "https://other.example/", null)
            assertEquals(403 to "origin", get(target)!!.let { it.statusCode to it.text() })
        }
    }
}
