/*
 * Stand-in for the web servers a page talks to through the app (the /__fhta_proxy path,
 * AndroidApp.http): a small HTTP server on 127.0.0.1 with a free port. It serves the files put
 * into it (pages, HLS playlists, any type) for GET and HEAD, 404 for others, and answers /echo
 * with the request it received (method, path, query, headers, body) as JSON.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class PageServer : AutoCloseable {
    private class Page(val type: String, val body: ByteArray)

    private val pages = ConcurrentHashMap<String, Page>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { answer(it) }
        start()
    }

    /** The base URL, e.g. http://127.0.0.1:PORT */
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    fun url(path: String) = base + path

    /** Serves [body] with [type] at [path] from now on. */
    fun put(path: String, type: String, body: String): PageServer = apply { pages[path] = Page(type, body.toByteArray()) }

    private fun answer(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body: ByteArray
        val type: String
        var status = 200
        if (path == "/echo") {
            val headers = JSONObject()
            ex.requestHeaders.forEach { (name, values) -> headers.put(name.lowercase(), values.joinToString(", ")) }
            body = JSONObject().put("method", ex.requestMethod).put("path", path).put("query", ex.requestURI.rawQuery ?: "")
                .put("headers", headers).put("body", ex.requestBody.readBytes().toString(Charsets.UTF_8)).toString().toByteArray()
            type = "application/json; charset=utf-8"
        } else {
            val page = pages[path]?.takeIf { ex.requestMethod == "GET" || ex.requestMethod == "HEAD" }
            status = if (page == null) 404 else 200
            body = page?.body ?: "not found: $path".toByteArray()
            type = page?.type ?: "text/plain; charset=utf-8"
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (ex.requestMethod == "HEAD") -1 else body.size.toLong())
        if (ex.requestMethod != "HEAD") ex.responseBody.use { it.write(body) }
        ex.close()
    }

    override fun close() = server.stop(0)
}
