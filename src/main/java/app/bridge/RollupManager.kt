/*
 * Keeps downloaded content revisions on disk and picks which one the app serves, using
 * SharedPreferences as the record of versions and a per-process cache of the active manifest.
 * checkForUpdate fetches a signed current.json, checks the manifest against the stored versions, a
 * persisted random bucket and the APK version code, downloads each blob under its SHA-256 name,
 * writes the manifest, and then marks the version pending, active or shipped. On the next process
 * start, applyConfig turns a pending version into a trial and counts trial starts; a trial that
 * reaches three starts is rolled back and blocked. getCurrent and openAsset then serve files from
 * the active manifest.
 */
package app.bridge

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Build
import com.garvora.shell.MainActivity
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.json.JSONObject

/**
 * Signed content rollups: update checks, blob downloads, trial activation and rollback.
 */
public object RollupManager {
    /**
     * TTLs are in seconds; maybeCheckUpdate multiplies them by 1000 to compare with millisecond
     * timestamps.
     */
    private const val ONLINE_TTL = 60L
    private const val OFFLINE_TTL = 600L

    /**
     * Matches exactly 64 lowercase hex characters, the form sha256Hex produces, so manifest hashes
     * must be lowercase.
     */
    public val hashPattern = Regex("^[0-9a-f]{64}$")

    /**
     * Set once per process inside the synchronized block, so the startup bookkeeping in
     * applyConfig runs only on the first call.
     */
    @Volatile
    public var initialized: Boolean = false

    /**
     * Cached manifest for the "active" version. It is only valid while currentLoaded is true.
     */
    @Volatile
    public var current: UpdateManifest? = null

    /**
     * Reset to false after any change to "active", which makes the next getCurrent reload the
     * manifest from disk.
     */
    @Volatile
    @JvmField
    public var currentLoaded: Boolean = false

    public fun applyConfig(context: Context, config: JSONObject) {
        val update = config.optJSONObject("update") ?: return
        // Double-checked locking on the volatile flag, so concurrent first calls do the startup
        // work only once.
        if (!initialized) synchronized(this) {
            if (!initialized) {
                initialized = true
                val prefs = getPrefs(context)
                val editor = prefs.edit()
                val apkVersion = getVersionCode(context)
                // getVersionCode returns Long.MAX_VALUE on failure, so a failed lookup also counts
                // as a new APK and clears state.
                if (prefs.getLong("apk", -1) != apkVersion) {
                    // A new APK version resets all rollup state
                    editor
                        .putLong("apk", apkVersion)
                        .putInt("active", 0)
                        .putInt("good", 0)
                        .putInt("pending", 0)
                        .putInt("trial", 0)
                        .putInt("trialStarts", 0)
                        .putInt("base", update.optInt("baseVersion", 0))
                        .putLong("lastCheck", 0)
                        .commit()
                    // commit() is synchronous, so the reset is stored before getCurrent below
                    // reads "active", which is now 0.
                    currentLoaded = false
                    return@synchronized
                }
                val trial = prefs.getInt("trial", 0)
                if (trial > 0) {
                    val starts = prefs.getInt("trialStarts", 0) + 1
                    // Activation stores trialStarts 1 and the next start stores 2. The third start
                    // gives 3 > 2 and rolls back, unless "trial" was set back to 0 before then.
                    if (starts > 2) {
                        rollBack(context, prefs, editor, trial)
                        editor.apply()
                        currentLoaded = false
                        return@synchronized
                    }
                    // Only staged on the editor. The pending check below reads prefs, where
                    // "trial" is still nonzero, so no new trial can start while one is running.
                    editor.putInt("trialStarts", starts)
                }
                val pending = prefs.getInt("pending", 0)
                val blocked = prefs.getStringSet("blocked", emptySet()) ?: emptySet()
                // A pending version starts its trial only if it is not blocked and its manifest
                // still loads and parses.
                if (pending > 0 && pending.toString() !in blocked
                    && loadManifest(context, pending, context.packageName) != null
                    && prefs.getInt("trial", 0) == 0
                ) {
                    // Start a trial of the pending rollup
                    editor
                        .putInt("active", pending)
                        .putInt("trial", pending)
                        .putInt("trialStarts", 1)
                        .putInt("pending", 0)
                }
                editor.apply()
                currentLoaded = false
            }
        }
        // This runs on every call, not only the first, so each config passed in gets the active
        // url revision's URL when mode is "url".
        val revision = getCurrent(context)
        if (revision?.kind == "url" && config.optString("mode") == "url") {
            config.put("url", revision.url)
        }
    }

    public fun getCurrent(context: Context): UpdateManifest? {
        // Same double-checked pattern as initialized. An "active" of 0 gives a null revision,
        // because loadManifest rejects codes <= 0.
        if (!currentLoaded) synchronized(this) {
            if (!currentLoaded) {
                val version = getPrefs(context).getInt("active", 0)
                current = loadManifest(context, version, context.packageName)
                currentLoaded = true
            }
        }
        return current
    }

    public fun openAsset(context: Context, path: String, magic: ByteArray?): InputStream? {
        val revision = getCurrent(context) ?: return null
        val entry = revision.files[path] ?: return null
        // Blobs are stored under their hash, not their path, so identical content shared by
        // several paths is stored once.
        val file = File(getRollupDir(context), "b/${entry.first}")
        if (!file.isFile) return null
        val input = BufferedInputStream(file.inputStream())
        // mark and reset let the first bytes be inspected while the returned stream still starts
        // at byte 0.
        input.mark(8)
        val header = ByteArray(5)
        val read = input.read(header)
        input.reset()
        if (magic != null && hasMagicHeader(read, header)) {
            return openProtectedStream(input, magic)
        }
        return input
    }

    public fun maybeCheckUpdate(activity: MainActivity, update: JSONObject?, flags: Int) {
        // Flag bit 8 picks the 600 s TTL over the 60 s one, giving 600000 or 60000 ms.
        val ttlMs = (if (flags and 8 != 0) OFFLINE_TTL else ONLINE_TTL) * 1000L
        if (update == null) return
        val context = activity.applicationContext
        val prefs = getPrefs(context)
        if (System.currentTimeMillis() - prefs.getLong("lastCheck", 0) < ttlMs) return
        // lastCheck is stored before the worker starts, so calls within the TTL return early even
        // if the check later fails.
        prefs.edit().putLong("lastCheck", System.currentTimeMillis()).apply()
        Thread(DeferredTask(context, update, 4)).start()
    }

    @JvmStatic
    public fun reportEvent(context: Context, version: Int, event: String) {
        val update = loadConfig(context).updateConfig ?: return
        // Runs on a new thread, so callers such as rollBack never wait on the network.
        Thread(EventReporter(update, context, version, event)).start()
    }

    public fun checkForUpdate(context: Context, update: JSONObject) {
        // Holding the object lock serialises whole checks with each other and with the first-call
        // work in applyConfig and getCurrent.
        synchronized(this) {
            val publicKey = update.optString("publicKey")
            if (publicKey.isEmpty()) return
            val base = baseUrl(update)
            // The JSON index is capped at 600000 bytes. The signature covers the manifest string
            // exactly as received.
            val currentJson = download("${base}${context.packageName}/current.json", 600000) ?: return
            val currentObj = JSONObject(String(currentJson, Charsets.UTF_8))
            val manifest = currentObj.optString("manifest")
            val sig = currentObj.optString("sig")
            if (!verifySignature(publicKey, manifest, sig)) return
            val revision = parseManifest(manifest, context.packageName) ?: return
            val prefs = getPrefs(context)
            // Example: active 5, pending 7, trial 0, base 3 gives newest 7. A manifest for version 7
            // is ignored and version 8 goes ahead.
            var newest = maxOf(
                prefs.getInt("active", 0),
                prefs.getInt("pending", 0),
                prefs.getInt("trial", 0),
                prefs.getInt("base", update.optInt("baseVersion", 0))
            )
            if (revision.code <= newest) return
            val blocked = prefs.getStringSet("blocked", emptySet()) ?: emptySet()
            if (revision.code.toString() in blocked) return
            // The bucket (0..99) is picked once and kept, so a device stays in or out of a staged
            // rollout. With status 25, buckets 0 to 24 proceed.
            var bucket = prefs.getInt("bucket", -1)
            if (bucket < 0) {
                bucket = (0 until 100).random()
                prefs.edit().putInt("bucket", bucket).apply()
            }
            if (bucket >= revision.rollout) return
            // The rollup needs a newer APK than the installed one
            if (revision.minApk > getVersionCode(context)) return
            // When the manifest asks for this, metered networks are skipped. If connectivity
            // cannot be read, the network counts as metered. Clearing lastCheck lets the next
            // maybeCheckUpdate retry at once.
            if (revision.wifiOnly) {
                val metered = try {
                    (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                        .isActiveNetworkMetered
                } catch (t: Throwable) {
                    true
                }
                if (metered) {
                    prefs.edit().putLong("lastCheck", 0).apply()
                    return
                }
            }
            File(getRollupDir(context), "b").apply { mkdirs() }
            File(getRollupDir(context), "m").apply { mkdirs() }
            for ((hash, size) in revision.files.values) {
                val blob = File(getRollupDir(context), "b/$hash")
                // An existing blob of the right length is reused without rehashing. The cap of
                // size + 1 bytes limits memory for a wrong-size response.
                if (!blob.isFile || blob.length() != size) {
                    val data = download("${base}${context.packageName}/b/$hash", size + 1)
                        ?: return
                    // New data goes to a .part file and is renamed only after its hash matches, so
                    // b/<hash> is never left half-written by this path.
                    val temp = File(blob.parentFile, "$hash.part")
                    temp.writeBytes(data)
                    if (sha256Hex(temp) != hash) {
                        temp.delete()
                        return
                    }
                    if (!temp.renameTo(blob)) {
                        temp.delete()
                        return
                    }
                }
            }
            // The manifest is written only after every blob is in place, so a manifest on disk
            // means all its blobs were present when it was written.
            File(getRollupDir(context), "m/${revision.code}.json").writeText(manifest)
            val wasActive = getCurrent(context)
            // Headers are compared as maps of path to (hash, size), so the same files in a
            // different order still count as equal.
            val remap = wasActive != null && wasActive.kind == revision.kind
                && wasActive.files == revision.files && wasActive.url == revision.url
            // A shipped version clears active, which leaves getCurrent null and makes openAsset
            // return null. It also raises base, so older versions are never taken again.
            if (revision.kind == "shipped") {
                prefs.edit()
                    .putInt("active", 0)
                    .putInt("good", 0)
                    .putInt("pending", 0)
                    .putInt("trial", 0)
                    .putInt("base", revision.code)
                    .apply()
                synchronized(this) { currentLoaded = false }
                reportEvent(context, revision.code, "applied")
                pruneOldFiles(context)
                return
            }
            if (remap) {
                // URL and files are unchanged, so serve the new revision without a trial
                prefs.edit().putInt("active", revision.code).putInt("good", revision.code)
                    .putInt("pending", 0).apply()
                synchronized(this) { currentLoaded = false }
                reportEvent(context, revision.code, "applied")
            } else {
                // Other changes wait for the next process start, where applyConfig starts a trial.
                prefs.edit().putInt("pending", revision.code).apply()
            }
        }
    }

    @JvmStatic
    public fun pruneOldFiles(context: Context) {
        try {
            val prefs = getPrefs(context)
            // Trial is not listed separately because a running trial is always the active version.
            val keep = listOf(
                prefs.getInt("active", 0),
                prefs.getInt("good", 0),
                prefs.getInt("pending", 0)
            ).filter { it > 0 }.toSet()
            val keepHashes = HashSet<String>()
            for (code in keep) {
                loadManifest(context, code, context.packageName)?.let { env ->
                    for (info in env.files.values) keepHashes.add(info.first)
                }
            }
            File(getRollupDir(context), "m").listFiles()?.forEach { file ->
                var name = file.name
                val dot = name.lastIndexOf(".")
                if (dot != -1) {
                    name = name.substring(0, dot)
                }
                // Manifest names are "<code>.json". A name that does not parse, such as "x.json",
                // becomes null, is not in keep, and is deleted.
                if (!keep.contains(name.toIntOrNull(10))) file.delete()
            }
            // This also removes leftover .part files and blobs that only rolled-back or replaced
            // versions used.
            File(getRollupDir(context), "b").listFiles()?.forEach { file ->
                if (!keepHashes.contains(file.name)) file.delete()
            }
        } catch (e: Throwable) {
        }
    }

    public fun parseManifest(json: String, packageName: String): UpdateManifest? {
        return try {
            val root = JSONObject(json)
            // The format version must be 1 and the package must match, so a manifest signed for
            // another app is rejected.
            if (root.optInt("v") != 1 || root.optString("package") != packageName) return null
            val code = root.getInt("version")
            val kind = root.getString("kind")
            if (code < 1 || kind != "files" && kind != "url" && kind != "shipped")
                return null
            val headers = LinkedHashMap<String, Pair<String, Long>>()
            val files = root.optJSONObject("files")
            if (files != null) {
                for (path in files.keys()) {
                    val fileEntry = files.getJSONArray(path)
                    val hash = fileEntry.getString(0)
                    // Each files entry is [hash, size]. One bad path or hash rejects the whole
                    // manifest.
                    if (!isSafePath(path) || !hashPattern.matches(hash)) return null
                    headers[path] = hash to fileEntry.getLong(1)
                }
            }
            val entry = root.optString("entry")
            // A files-kind manifest must name an entry that is one of its listed paths.
            if (kind == "files" && entry !in headers) return null
            val url = root.optString("url")
            if (kind == "url" && !url.startsWith("https://")) return null
            UpdateManifest(
                json,
                code,
                kind,
                entry,
                headers,
                url,
                root.optInt("rollout", 100).coerceIn(1, 100),
                root.optJSONObject("notices") ?: JSONObject(),
                root.optLong("minApk", 0),
                root.optBoolean("wifiOnly", false)
            )
        } catch (e: Throwable) {
            null
        }
    }

    public fun loadManifest(context: Context, code: Int, packageName: String): UpdateManifest? {
        // A missing or unreadable file throws, and that becomes null like a parse failure.
        if (code <= 0) return null
        return try {
            parseManifest(File(getRollupDir(context), "m/$code.json").readText(), packageName)
        } catch (e: Throwable) {
            null
        }
    }

    @JvmStatic
    public fun rollBack(
        context: Context,
        prefs: SharedPreferences,
        editor: SharedPreferences.Editor,
        code: Int
    ) {
        // The set is copied into a new one rather than changed in place, so the stored set object
        // is never modified.
        val blocked = LinkedHashSet(prefs.getStringSet("blocked", emptySet()) ?: emptySet())
        blocked.add(code.toString())
        // "active" falls back to the last good version, or to 0 if there was none. Nothing is
        // saved until the caller applies the editor.
        editor
            .putStringSet("blocked", blocked)
            .putInt("active", prefs.getInt("good", 0))
            .putInt("trial", 0)
            .putInt("trialStarts", 0)
            .putInt("pending", 0)
        reportEvent(context, code, "rolledback")
    }

    public fun baseUrl(update: JSONObject): String {
        val base = update.optString("base", "https://updates.example/rup/")
        // A trailing slash is added so that appending the package name forms a path segment.
        return if (base.endsWith("/")) base else "$base/"
    }

    public fun isSafePath(path: String): Boolean {
        if (path.isEmpty() || path.length > 300 || path.startsWith("/") || '\\' in path) return false
        // Rejects empty, "." and ".." segments, so "a//b", "../x" and "a/./b" fail and only plain
        // relative paths pass.
        return path.split('/').none { it.isEmpty() || it == "." || it == ".." }
    }

    public fun getRollupDir(context: Context): File {
        // Both directory and preferences go through applicationContext, so any Context gives the
        // same location.
        return File(context.applicationContext.filesDir, "fhta_rup")
    }

    @JvmStatic
    public fun getPrefs(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences("fhta_rup", Context.MODE_PRIVATE)
    }

    public fun getVersionCode(context: Context): Long {
        return try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= 28) info.longVersionCode
            else @Suppress("DEPRECATION") info.versionCode.toLong()
        } catch (e: Throwable) {
            // Long.MAX_VALUE makes the minApk check in checkForUpdate pass whenever the version
            // code cannot be read.
            Long.MAX_VALUE
        }
    }

    public fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            var read = input.read(buffer)
            while (read >= 0) {
                digest.update(buffer, 0, read)
                read = input.read(buffer)
            }
        }
        // Each byte becomes two lowercase hex digits, 32 bytes give 64 characters, the form
        // hashPattern accepts.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    public fun verifySignature(publicKey: String, message: String, signature: String): Boolean {
        return try {
            val key = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)))
            val verifier = Signature.getInstance("SHA256withECDSA")
            verifier.initVerify(key)
            verifier.update(message.toByteArray(Charsets.UTF_8))
            verifier.verify(Base64.getDecoder().decode(signature))
        } catch (t: Throwable) {
            false
        }
    }

    public fun download(url: String, maxBytes: Long): ByteArray? {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            // Reading responseCode opens the connection. Any status except 200 returns null.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            conn.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(65536)
                var total = 0L
                var read = input.read(buffer)
                while (read >= 0) {
                    total += read
                    // Example: with maxBytes 600000, a 600001-byte body returns null. A body of
                    // exactly maxBytes is accepted.
                    if (total > maxBytes) return null
                    out.write(buffer, 0, read)
                    read = input.read(buffer)
                }
                return out.toByteArray()
            }
        } catch (e: Exception) {
            return null
        } finally {
            // Runs on every exit path, including the early returns inside the read loop.
            conn.disconnect()
        }
    }

    public fun escapeXml(value: String): String {
        return value
            .replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;").replace("\"", "&quot;")
    }
}
