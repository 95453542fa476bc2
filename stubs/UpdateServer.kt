/*
 * Stand-in for the content-update server that RollupManager talks to (config `update.base`), on
 * 127.0.0.1. It serves a folder as an update: GET {pkg}/current.json gives {manifest, sig}, the
 * manifest listing each file of the folder with its sha256 and size, signed (SHA256withECDSA) with
 * an EC P-256 key made at start (`publicKey`, base64 X.509, goes into `update.publicKey`);
 * GET {pkg}/b/<sha256> gives that file; POST {pkg}/seen records the app's report.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

class UpdateServer(private val pkg: String) : AutoCloseable {
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    val publicKey: String = Base64.getEncoder().encodeToString(keys.public.encoded)
    private val blobs = HashMap<String, File>()
    @Volatile private var current: ByteArray? = null
    /** Paths asked for, in order, and the "seen" reports received. */
    val requests = CopyOnWriteArrayList<String>()
    val seen = CopyOnWriteArrayList<JSONObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.path.removePrefix("/$pkg/")
            requests.add(path)
            val body = when {
                ex.requestMethod == "POST" && path == "seen" -> ByteArray(0).also { seen.add(JSONObject(ex.requestBody.readBytes().decodeToString())) }
                path == "current.json" -> current
                path.startsWith("b/") -> blobs[path.removePrefix("b/")]?.readBytes()
                else -> null
            }
            ex.sendResponseHeaders(if (body == null) 404 else 200, if (body == null || body.isEmpty()) -1 else body.size.toLong())
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        start()
    }
    val base: String get() = "http://127.0.0.1:${server.address.port}/"

    /** Serves [folder] as update [version] (kind "files", entry index.html); [extra] adds or overrides manifest keys. */
    fun publish(folder: File, version: Int, extra: JSONObject = JSONObject()) {
        val files = JSONObject()
        folder.walkTopDown().filter { it.isFile }.forEach { f ->
            val hash = MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
            blobs[hash] = f
            files.put(f.relativeTo(folder).invariantSeparatorsPath, JSONArray().put(hash).put(f.length()))
        }
        val m = JSONObject().put("v", 1).put("package", pkg).put("version", version).put("kind", "files")
            .put("entry", "index.html").put("files", files)
        extra.keys().forEach { m.put(it, extra.get(it)) }
        val manifest = m.toString()
        val sig = Signature.getInstance("SHA256withECDSA").run { initSign(keys.private); update(manifest.toByteArray()); sign() }
        current = JSONObject().put("manifest", manifest).put("sig", Base64.getEncoder().encodeToString(sig)).toString().toByteArray()
    }

    override fun close() = server.stop(0)
}
