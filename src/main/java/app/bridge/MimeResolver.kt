/*
 * Works out names and MIME types for downloaded and saved files: a name from the
 * Content-Disposition header or the URL with an extension that fits the type, a type from the
 * given MIME or the name's extension, and names safe to use as file names.
 */
package app.bridge

import android.net.Uri
import java.io.File
import java.net.URLDecoder

object MimeResolver {

    /**
     * Keeps [mime] (without parameters) unless it is blank or generic (application/octet-stream,
     * binary/…); then the type of [name]'s extension, looked up through [mimeForExt], else
     * application/octet-stream.
     */
    @JvmStatic
    fun resolveMime(name: String, mime: String?, mimeForExt: (String) -> Any?): String {
        val given = mime?.substringBefore(';')?.trim().orEmpty()
        if (given.isNotEmpty() && !isGeneric(given)) return given
        val ext = name.substringAfterLast('.', "").lowercase()
        val byExt = if (ext.isEmpty()) null else mimeForExt(ext) as String?
        return byExt ?: "application/octet-stream"
    }

    /**
     * The file name for a download: from [contentDisposition] when it names one, else the URL's
     * last path segment, else "download". A missing extension is added from [mime] through
     * [extForMime], and one whose type ([mimeForExt]) is unknown or of another kind is replaced.
     */
    @JvmStatic
    fun resolveName(
        url: String,
        contentDisposition: String?,
        mime: String?,
        extForMime: (String) -> Any?,
        mimeForExt: (String) -> Any?,
    ): String {
        var name = contentDisposition?.let { fromDisposition(it) }
        if (name.isNullOrBlank()) name = runCatching { Uri.parse(url).lastPathSegment }.getOrNull()
        var clean = sanitize(name ?: "")
        val type = mime?.substringBefore(';')?.trim().orEmpty()
        val ext = if (type.isEmpty() || isGeneric(type)) null else extForMime(type) as String?
        if (ext != null) {
            val current = clean.substringAfterLast('.', "")
            if (current.isEmpty() || clean.startsWith('.')) {
                clean = "$clean.$ext"
            } else {
                val currentType = mimeForExt(current.lowercase()) as String?
                if (currentType == null || currentType.substringBefore('/') != type.substringBefore('/')) {
                    clean = "${clean.substringBeforeLast('.')}.$ext"
                }
            }
        }
        return clean
    }

    /**
     * Keeps only the last path part of [name] and replaces characters that are not allowed in
     * file names; a blank result becomes "download".
     */
    @JvmStatic
    fun sanitize(name: String): String {
        val clean = File(name).name.replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001F]"), "_").trim()
        return clean.ifBlank { "download" }
    }

    private fun isGeneric(type: String): Boolean =
        type == "application/octet-stream" || type.startsWith("binary/")

    // filename*=UTF-8''a%20b.pdf wins over filename="a b.pdf" (RFC 6266).
    private fun fromDisposition(header: String): String? {
        Regex("filename\\*\\s*=\\s*[^']*'[^']*'([^;]+)", RegexOption.IGNORE_CASE).find(header)?.let { match ->
            runCatching { URLDecoder.decode(match.groupValues[1].trim(), "UTF-8") }.getOrNull()
                ?.takeIf { it.isNotBlank() }?.let { return it }
        }
        val match = Regex("filename\\s*=\\s*(\"[^\"]*\"|[^;]+)", RegexOption.IGNORE_CASE).find(header)
        return match?.groupValues?.get(1)?.trim()?.trim('"')
    }
}
