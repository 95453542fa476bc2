/*
 * Gathers helpers for an Android WebView app shell: reading an encrypted or plain JSON
 * configuration, opening protected asset streams, cropping camera frames for a QR scan, sorting
 * URLs into in-app or external, drawing an error page, routing downloads and posting local
 * notifications. Most helpers are extensions on MainActivity and read its config, webView,
 * startUrl and currentUrl. Alarm specs are JSON strings in one private preferences file keyed by
 * id; scheduling, firing, rescheduling and cancelling all read or write that store, and firing
 * re-arms repeating entries. The numeric helpers are pure and keep no state.
 */
package app.bridge

import android.Manifest
import android.app.AlarmManager
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.view.View
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.WebView
import android.widget.Toast
import com.garvora.shell.MainActivity
import com.garvora.shell.NotifyReceiver
import app.shell.finishSplash
import app.shell.isLightColor
import app.core.AppConfig
import e.NotificationChannels
import g.DecryptingInputStream
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.util.zip.InflaterInputStream
import java.io.ByteArrayOutputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.Inflater
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.ceil
import kotlin.math.sqrt
import kotlin.reflect.KClass
import org.json.JSONObject

/**
 * Tries three sources in order: the encrypted asset, then the plain JSON asset, then an empty
 * object, so it never throws and always returns a config. RollupManager.applyConfig runs before
 * each AppConfig is built.
 */
fun loadConfig(context: Context): AppConfig {
    try {
        // Catching Throwable means a missing file, a failed GCM tag check or bad JSON all fall
        // through to the plain asset.
        val encrypted = context.assets.open("fhta/config.bin").use { it.readBytes() }
        val plain = decryptConfig(context.packageName, encrypted)
        val json = JSONObject(plain.toString(Charsets.UTF_8))
        RollupManager.applyConfig(context, json)
        return AppConfig(json)
    } catch (_: Throwable) {
    }
    try {
        val jsonStr = context.assets.open("fhta/config.json").bufferedReader().use { it.readText() }
        val json = JSONObject(jsonStr)
        RollupManager.applyConfig(context, json)
        return AppConfig(json)
    } catch (_: Exception) {
        // With both assets unusable the app still starts, and every setting takes its default.
        val fallback = JSONObject()
        return AppConfig(fallback)
    }
}

internal fun MainActivity.mimeForExt(ext: String): String? {
    // Expects the extension without a dot, e.g. "png"; returns null when the extension is unknown.
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
}

internal fun MainActivity.extForMime(mime: String): String? {
    // Expects a MIME type such as "image/png" and gives its extension without a dot, or null.
    return MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
}

internal fun readAllBytes(input: InputStream): ByteArray {
    // available() is only a sizing hint; the buffer starts at 8192 bytes or more and grows as
    // copyTo writes into it.
    val out = ByteArrayOutputStream(maxOf(8192, input.available()))
    input.copyTo(out)
    return out.toByteArray()
}

// The key is derived from the package name, which is also bound as associated data.
internal fun decryptConfig(packageName: String, blob: ByteArray): ByteArray {
    // SHA-256 gives 32 bytes, so this is an AES-256 key. The blob layout is a 12-byte nonce
    // followed by the ciphertext with its 128-bit tag.
    val key = MessageDigest.getInstance("SHA-256")
        .digest("fhta-config-v1:$packageName".toByteArray(Charsets.UTF_8))
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(
        Cipher.DECRYPT_MODE,
        SecretKeySpec(key, "AES"),
        GCMParameterSpec(128, blob, 0, 12)
    )
    cipher.updateAAD(packageName.toByteArray(Charsets.UTF_8))
    // doFinal checks the tag over the ciphertext and the associated data and throws if either
    // differs, e.g. when the blob belongs to another package name. A blob shorter than 12 bytes
    // also throws; loadConfig catches both.
    return cipher.doFinal(blob, 12, blob.size - 12)
}

/**
 * Maps a primitive class to its wrapper, e.g. Int::class gives java.lang.Integer rather than the
 * primitive int. Non-primitive classes are returned unchanged.
 */
internal fun KClass<*>.toBoxedClass(): Class<*> {
    val clazz = this.java
    if (clazz.isPrimitive) {
        when (clazz.name) {
            "double" -> return Double::class.javaObjectType
            "int" -> return Int::class.javaObjectType
            "byte" -> return Byte::class.javaObjectType
            "char" -> return Char::class.javaObjectType
            "long" -> return Long::class.javaObjectType
            "void" -> return Void::class.java
            "boolean" -> return Boolean::class.javaObjectType
            "float" -> return Float::class.javaObjectType
            "short" -> return Short::class.javaObjectType
            else -> {}
        }
    }
    return clazz
}

/**
 * Euclidean distance computed in double, e.g. (0,0) to (3,4) gives 5.0.
 */
internal fun distanceInt(ax: Int, ay: Int, bx: Int, by: Int): Float {
    val dx = (ax - bx).toDouble()
    val dy = (ay - by).toDouble()
    return sqrt(dx * dx + dy * dy).toFloat()
}

internal fun distance(ax: Float, ay: Float, bx: Float, by: Float): Float {
    val dx = (ax - bx).toDouble()
    val dy = (ay - by).toDouble()
    return sqrt(dx * dx + dy * dy).toFloat()
}

/**
 * An empty array gives 0.
 */
internal fun sumArray(values: IntArray): Int {
    var total = 0
    for (value in values) {
        total += value
    }
    return total
}

// Computes n choose k, dividing as it goes to keep the intermediate value small.
internal fun binomial(n: Int, k: Int): Int {
    // The larger of k and n-k cancels against the top of n!, so only the factors from n down to
    // that value are multiplied. The smaller one is divided out step by step; each division is
    // exact because the running product of i consecutive factors is divisible by i!. Example
    // binomial(5,2): bounds 2 and 3, accum becomes 5/1=5, then 20/2=10, and the loop stops at i=3,
    // giving 10.
    var minDenom = n - k
    var maxDenom = k
    if (minDenom > maxDenom) {
        val swap = minDenom
        minDenom = maxDenom
        maxDenom = swap
    }
    var accum = 1
    var divisor = 1
    var i = n
    while (i > maxDenom) {
        accum *= i
        if (divisor <= minDenom) {
            accum /= divisor
            divisor++
        }
        i--
    }
    // Divides out any factors of the smaller denominator that the first loop had no room for.
    while (divisor <= minDenom) {
        accum /= divisor
        divisor++
    }
    return accum
}

/**
 * Counts the compositions of the same total that come before the given one: for each position j
 * and each smaller value rj, it adds the ways to split the rest among the remaining parts. With
 * considerEmpty it leaves some out, and it drops splits where a part exceeds k. Example
 * classes=[2,1], large k: j=0, rj=1 leaves 2 for one part, binomial(1,0)=1, so the result is 1.
 */
internal fun countCompositions(classes: IntArray, k: Int, considerEmpty: Boolean): Int {
    var n = sumArray(classes)
    val l = classes.size

    var total = 0
    var numAllocated = 0

    var j = 0
    while (j < l - 1) {
        // Bit j is set before the inner loop and cleared after each pass, so numAllocated is zero
        // only from the second value of rj on, and only if no earlier class skipped its inner loop
        // and left its bit set.
        val classMask: Int = (1 shl j)
        numAllocated = numAllocated or classMask
        var rj = 1
        while (rj < classes[j]) {
            val variables = n - rj

            val groups = l - j

            // Ways to write variables as groups-1 positive parts: choose groups-2 cut points among
            // variables-1 gaps.
            var numPossibilities = binomial(variables - 1, groups - 2)

            if (considerEmpty && numAllocated == 0) {
                if (variables - (groups - 1) >= groups - 1) {
                    // Subtracts the splits in which every remaining part is at least 2, found by
                    // taking 1 from each of the groups-1 parts.
                    numPossibilities -= binomial(variables - groups, groups - 2)
                }
            }

            if (groups - 1 > 1) {
                // For each too-large value r of one part, binomial(variables-r-1, groups-3) counts
                // the ways the other groups-2 parts can share what is left. The sum is multiplied
                // by the number of positions that part can take.
                var lessCount = 0
                var r = variables - (groups - 2)
                while (r > k) {
                    lessCount += binomial(variables - r - 1, groups - 3)
                    r--
                }
                numPossibilities -= (l - 1 - j) * lessCount
            } else if (variables > k) {
                // With a single remaining part it equals variables, so that one split is dropped
                // when it exceeds k.
                numPossibilities--
            }

            total += numPossibilities
            rj++
            numAllocated = numAllocated and classMask.inv()
        }
        // After the loop rj equals classes[j] when that is at least 1, so n drops by this part's
        // size before the next position.
        n -= rj
        j++
    }

    return total
}

internal fun coerceInt(value: Int, min: Int, max: Int): Int {
    // Same result as coerceIn: coerceInt(15, 0, 10) gives 10 and coerceInt(-3, 0, 10) gives 0. An
    // empty range throws IllegalArgumentException.
    require(min <= max) { "Cannot coerce value to an empty range: maximum $max is less than minimum $min." }
    return when {
        value < min -> min
        value > max -> max
        else -> value
    }
}

internal fun coerceLong(value: Long, min: Long, max: Long): Long {
    require(min <= max) { "Cannot coerce value to an empty range: maximum $max is less than minimum $min." }
    return when {
        value < min -> min
        value > max -> max
        else -> value
    }
}

internal fun coerceFloat(value: Float, min: Float): Float {
    // The upper bound is fixed at 1.0, so min must not exceed it. NaN fails both comparisons and
    // is returned unchanged.
    if (min > 1.0f) {
        throw IllegalArgumentException("Cannot coerce value to an empty range: maximum 1.0 is less than minimum $min.")
    }
    return when {
        value < min -> min
        value > 1.0f -> 1.0f
        else -> value
    }
}

internal fun indexRange(start: Int, endExclusive: Int): IntRange {
    // Works like until, e.g. indexRange(0, 3) covers 0, 1 and 2.
    return if (endExclusive <= Int.MIN_VALUE) IntRange.EMPTY else start until endExclusive
}

internal fun roundHalfUp(value: Float): Int {
    // Rounds halves away from zero, because toInt truncates toward zero: 2.5 gives 3, -2.5 gives
    // -3, -2.4 gives -2.
    return (if (value < 0f) value - 0.5f else value + 0.5f).toInt()
}

internal fun readFully(input: InputStream, buf: ByteArray, want: Int): Int {
    var got = 0
    while (got < want) {
        // A single read may return fewer bytes than asked for, so it loops. At end of stream it
        // stops and returns a count below want; want 0 returns 0.
        val n = input.read(buf, got, want - got)
        if (n < 0) break
        got += n
    }
    return got
}

internal fun hasMagicHeader(got: Int, header: ByteArray): Boolean {
    // The got check makes sure all five bytes really came from the stream and are not leftover
    // buffer contents.
    return got >= 5 &&
        header[0] == 'F'.code.toByte() &&
        header[1] == 'H'.code.toByte() &&
        header[2] == 'T'.code.toByte() &&
        header[3] == 'E'.code.toByte() &&
        header[4].toInt() == 1
}

// Decodes only the area behind the on-screen scan frame; optionally retries on a copy rotated by 90 degrees.
internal fun decodeQrImage(
    reader: MultiFormatReader,
    yPlane: ByteArray,
    width: Int,
    height: Int,
    yRowStride: Int,
    viewWidth: Int,
    viewHeight: Int,
    rotationFallback: Boolean,
): com.google.zxing.Result? {
    // Maps the on-screen frame into image pixels. If the image and the view differ in orientation,
    // the image axes are swapped first. The view is treated as centre-cropped by the larger scale
    // factor, and the frame is 68% of the shorter view side, padded by 8% of the frame on each
    // side. Example: view 1080x1920 with image 1920x1080 gives a crop of left 435, top 114, width
    // 1050, height 852.
    val crop = if (viewWidth > 0 && viewHeight > 0 && width > 0 && height > 0) {
        val swapped = (width > height) != (viewWidth > viewHeight)
        val imageWidth = if (swapped) height.toFloat() else width.toFloat()
        val imageHeight = if (swapped) width.toFloat() else height.toFloat()
        val scale = maxOf(viewWidth / imageWidth, viewHeight / imageHeight)
        val frameSize = minOf(viewWidth, viewHeight) * 0.68f
        val margin = frameSize * 0.08f
        val frameLeft = (viewWidth - frameSize) / 2f
        // Dividing by 2.4 instead of 2 places the frame above the vertical centre.
        val frameTop = (viewHeight - frameSize) / 2.4f
        val boxLeft = (frameLeft - margin - viewWidth / 2f) / scale + imageWidth / 2f
        val boxRight = (frameLeft + frameSize + margin - viewWidth / 2f) / scale + imageWidth / 2f
        val boxTop = (frameTop - margin - viewHeight / 2f) / scale + imageHeight / 2f
        val boxBottom = (frameTop + frameSize + margin - viewHeight / 2f) / scale + imageHeight / 2f
        // Widens the box so it is symmetric about the image centre, so it covers both the frame
        // area and its reflection through the centre.
        val rotatedLeft = minOf(boxLeft, imageWidth - boxRight)
        val rotatedRight = maxOf(boxRight, imageWidth - boxLeft)
        val rotatedTop = minOf(boxTop, imageHeight - boxBottom)
        val rotatedBottom = maxOf(boxBottom, imageHeight - boxTop)
        val left = if (swapped) rotatedTop else rotatedLeft
        val right = if (swapped) rotatedBottom else rotatedRight
        val top = if (swapped) rotatedLeft else rotatedTop
        val bottom = if (swapped) rotatedRight else rotatedBottom
        // Clamping keeps the crop inside the image and at least 1 pixel wide and tall, even when
        // the frame maps outside the image.
        val cropLeft = coerceInt(left.toInt(), 0, width - 1)
        val cropTop = coerceInt(top.toInt(), 0, height - 1)
        val cropRight = coerceInt(ceil(right.toDouble()).toFloat().toInt(), cropLeft + 1, width)
        val cropBottom = coerceInt(ceil(bottom.toDouble()).toFloat().toInt(), cropTop + 1, height)
        intArrayOf(cropLeft, cropTop, cropRight - cropLeft, cropBottom - cropTop)
    } else {
        // Without valid view or image sizes, the whole frame is used.
        intArrayOf(0, 0, width, height)
    }
    val left = crop[0]
    val top = crop[1]
    val cropWidth = crop[2]
    val cropHeight = crop[3]

    var result: com.google.zxing.Result? = null
    try {
        try {
            val bitmap = BinaryBitmap(
                HybridBinarizer(
                    PlanarYUVLuminanceSource(
                        yPlane,
                        yRowStride,
                        height,
                        left,
                        top,
                        cropWidth,
                        cropHeight,
                        false,
                    )
                )
            )
            result = reader.decodeWithState(bitmap)
            // The return runs the finally block, so reset happens on this early exit too.
            return result
        } catch (_: Exception) {
        }

        if (rotationFallback) {
            try {
                // Copies the crop turned 90 degrees clockwise: source pixel (x, y) goes to row x,
                // column cropHeight-1-y. The new buffer is cropHeight wide and cropWidth tall, and
                // the second attempt passes those sizes with no offset.
                val rotated = ByteArray(cropWidth * cropHeight)
                for (y in 0 until cropHeight) {
                    for (x in 0 until cropWidth) {
                        rotated[(cropHeight - 1 - y) + x * cropHeight] =
                            yPlane[(top + y) * yRowStride + left + x]
                    }
                }
                val bitmap = BinaryBitmap(
                    HybridBinarizer(
                        PlanarYUVLuminanceSource(
                            rotated,
                            cropHeight,
                            cropWidth,
                            0,
                            0,
                            cropHeight,
                            cropWidth,
                            false,
                        )
                    )
                )
                result = reader.decodeWithState(bitmap)
            } catch (_: Exception) {
            }
        }
        // Null when both attempts threw or the rotated retry was disabled.
        return result
    } finally {
        // The same reader serves both attempts and later calls, so it is reset on every exit path.
        reader.reset()
    }
}

internal fun contentKey(expected: String, published: String, name: String): ByteArray? {
    // Both inputs must be 64 hex characters, i.e. 32 bytes; otherwise the result is null. The
    // output is the byte-wise XOR of the two values and a SHA-256 salt tied to name, so a
    // different name gives a different result.
    val key = hexToBytes(expected) ?: return null
    val entropy = hexToBytes(published) ?: return null
    if (key.size != 32 || entropy.size != 32) return null
    val publicSalt = MessageDigest.getInstance("SHA-256").digest(
        "fhta-assets-v1:$name".toByteArray(Charsets.UTF_8)
    )
    return ByteArray(32) { index ->
        (key[index].toInt() xor entropy[index].toInt() xor publicSalt[index].toInt()).toByte()
    }
}

// Header: magic "FHTE", version 1, flags (bit 0 = deflated), then 8 bytes passed to the decrypting stream.
internal fun openProtectedStream(raw: FilterInputStream, contentKey: ByteArray): InputStream {
    // Exactly 14 header bytes are consumed, so raw is left at the start of the encrypted payload
    // when the decrypting stream takes it over.
    val header = ByteArray(14)
    val got = readFully(raw, header, header.size)
    if (got != header.size || !hasMagicHeader(got, header)) {
        throw IOException("Not a protected file")
    }
    // Bytes 6 to 13 go to the decrypting stream, and byte 5 holds the flags.
    val decrypted = DecryptingInputStream(
        raw,
        SecretKeySpec(contentKey, "AES"),
        header.copyOfRange(6, 14),
    )
    return if ((header[5].toInt() and 0x01) != 0) {
        // Decryption runs first and inflation second, so the data was compressed before it was
        // encrypted. Inflater(true) expects raw deflate data with no zlib header.
        InflaterInputStream(decrypted, Inflater(true))
    } else {
        decrypted
    }
}

internal fun hexToBytes(value: String): ByteArray? {
    // Empty or odd-length input gives null. Pairs are parsed as base-16, e.g. "0aff" gives bytes
    // 0x0a and 0xff; any non-hex pair throws and also gives null.
    if (value.isEmpty() || value.length % 2 != 0) return null
    return try {
        ByteArray(value.length / 2) { index ->
            value.substring(index * 2, index * 2 + 2).toInt(16).toByte()
        }
    } catch (_: Throwable) {
        null
    }
}

internal fun sanitizeText(s: String): String {
    // Control characters become spaces and runs of spaces collapse, e.g. "a\n\n b" becomes "a b".
    val clean = s.replace(Regex("[\\u0000-\\u001F\\u007F]+"), " ")
        .replace(Regex(" {2,}"), " ").trim()
    // Any angle bracket rejects the whole text as an empty string instead of stripping it. The
    // result is then capped at 500 characters.
    if (clean.contains('<') || clean.contains('>')) return ""
    return clean.take(500)
}

internal fun MainActivity.isAppUrl(url: String?): Boolean {
    if (url == null) return false
    val uri = Uri.parse(url)
    // A URL without a host, such as "about:blank", is not treated as an app URL.
    val host = uri.host ?: return false
    if (host == "appassets.androidplatform.net") return true
    return (uri.scheme == "http" || uri.scheme == "https") && isInternalUri(uri)
}

internal fun MainActivity.shouldOpenInApp(url: Uri): Boolean {
    // Only the value "inapp" keeps every link inside the WebView; any other value, including the
    // default, falls back to the internal-host check.
    val mode = config.json.optString("externalLinks", "browser")
    if (mode == "inapp") return true
    return isInternalUri(url)
}

internal fun MainActivity.openExternalUrl(url: String) {
    try {
        val intent = if (url.startsWith("intent:")) {
            // Clearing component and selector leaves only implicit resolution, so page-supplied
            // intents cannot target a named component.
            Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                component = null
                selector = null
                // Drop any URI permission grants carried by the web-supplied intent.
                flags = flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION).inv()
            }
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
        }
        // With CATEGORY_BROWSABLE only activities that accept links from a browser can match.
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        if (url.startsWith("intent:")) {
            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            val fallback = intent.getStringExtra("browser_fallback_url")
                ?.let { Uri.parse(it) }
                ?.takeIf { it?.scheme?.lowercase(Locale.ROOT) == "http" || it?.scheme?.lowercase(Locale.ROOT) == "https" }
            if (fallback != null) {
                if (shouldOpenInApp(fallback)) {
                    webView.loadUrl(fallback.toString())
                } else {
                    openExternalUrl(fallback.toString())
                }
            } else if (intent.`package` != null) {
                // When the target app is named but not installed, its store listing is opened
                // instead.
                launchIntent(Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=${intent.`package`}"),
                ), "No app can handle this action")
            } else {
                Toast.makeText(this, Messages.text(MessageKey.NO_APP), Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(this, Messages.text(MessageKey.NO_APP), Toast.LENGTH_SHORT).show()
        }
    } catch (_: Exception) {
        Toast.makeText(this, "Cannot open link", Toast.LENGTH_SHORT).show()
    }
}

internal fun MainActivity.showErrorPage(url: String, error: String, kind: NetErrorKind) {
    // Does nothing when the offline page is turned off in config or the activity is finishing.
    if (!config.json.optBoolean("offlinePage", true) || isFinishing) return
    finishSplash()
    failedUrl = url
    showingFailedPage = true
    // Masking off the alpha byte gives #RRGGBB, e.g. 0xFF112233 becomes "#112233".
    val bg = String.format("#%06X", backgroundColor() and 0xFFFFFF)
    val accent = String.format("#%06X", 0xFFFFFF and config.accentColor())
    // Dark text on light backgrounds and light text on dark ones.
    val fg = if (isLightColor(backgroundColor())) "#1F2937" else "#E5E7EB"
    val content = when (kind) {
        NetErrorKind.OFFLINE -> Triple("&#128268;", Messages.text(MessageKey.OFFLINE_T), Messages.text(MessageKey.OFFLINE_M))
        NetErrorKind.SERVER -> Triple("&#9888;&#65039;", Messages.text(MessageKey.SERVER_T), Messages.text(MessageKey.SERVER_M))
        NetErrorKind.TIMEOUT -> Triple("&#9203;", Messages.text(MessageKey.TIMEOUT_T), Messages.text(MessageKey.TIMEOUT_M))
        NetErrorKind.SSL -> Triple("&#128274;", Messages.text(MessageKey.SSL_T), Messages.text(MessageKey.SSL_M))
    }
    val rtl = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
    val dir = if (rtl) "rtl" else "ltr"
    // The error text and the retry label are HTML-encoded before they are placed in the page.
    val safeError = TextUtils.htmlEncode(error)
    val safeRetry = TextUtils.htmlEncode(Messages.text(MessageKey.RETRY))
    val html = """<!doctype html><html dir="$dir"><head><meta name="viewport" content="width=device-width,initial-scale=1">
<style>body{margin:0;height:100vh;display:flex;align-items:center;justify-content:center;background:$bg;color:$fg;font-family:system-ui,sans-serif;text-align:center}
.c{padding:32px;max-width:320px}.i{font-size:56px;margin-bottom:12px}h1{font-size:20px;margin:0 0 8px}p{opacity:.7;font-size:14px;margin:0 0 24px;line-height:1.5}
button{background:$accent;color:#fff;border:0;border-radius:24px;padding:12px 32px;font-size:15px;font-weight:600}</style></head>
<body><div class="c"><div class="i">${content.first}</div><h1>${content.second}</h1><p>${content.third}<br><small>$safeError</small></p>
<button onclick="window.AndroidApp ? AndroidApp.reload() : history.back()">$safeRetry</button></div></body></html>"""
    // This fixed base URL is the one isTrustedPage compares against.
    webView.loadDataWithBaseURL(
        "https://appassets.androidplatform.net/__fhta/error",
        html, "text/html", "utf-8",
        "https://appassets.androidplatform.net/__fhta/error",
    )
}

internal fun MainActivity.showOfflinePage(url: String) {
    showErrorPage(url, "net::ERR_INTERNET_DISCONNECTED", NetErrorKind.OFFLINE)
}

internal fun MainActivity.isTrustedPage(): Boolean {
    // A missing current URL counts as an error page.
    val current = currentUrl ?: return true
    return current == "https://appassets.androidplatform.net/__fhta/error" || isAppUrl(current)
}

internal fun MainActivity.isNetworkAvailable(): Boolean {
    // When hasPermission reports false, the check is skipped and the network is assumed to be
    // available.
    if (!hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) return true
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val network = cm.activeNetwork
    val capabilities = cm.getNetworkCapabilities(network)
    // Only the internet capability is checked, not whether the connection has been validated.
    return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

internal fun MainActivity.isInternalUri(url: Uri): Boolean {
    val host = url.host
    // Hostless URIs and the asset host always count as internal.
    if (host == null || host == "appassets.androidplatform.net") return true
    val startHost = Uri.parse(startUrl()).host
    if (startHost != null && getBaseDomain(host) == getBaseDomain(startHost)) return true
    val array = config.json.optJSONArray("internalHosts")
    val allowed = array?.let { json ->
        indexRange(0, json.length()).map { json.optString(it) }
    }.orEmpty()
    if (allowed.isNotEmpty()) {
        // Each configured host matches exactly, as a parent of a subdomain, or by the same base
        // domain. With no list, only the checks above apply.
        return allowed.any { domain ->
            host == domain || host.endsWith(".$domain") || getBaseDomain(host) == getBaseDomain(domain)
        }
    }
    return false
}

// Reduces a host to its registrable domain; IP addresses and shared hosting domains are kept whole.
internal fun MainActivity.getBaseDomain(host: String): String {
    val clean = host.lowercase(Locale.ROOT).trimEnd('.')
    val parts = clean.split('.')
    if (parts.size <= 2) return clean
    val isIp = host.all { it.isDigit() || it == '.' }
    if (isIp) return clean
    if (MainActivity.HOSTING_DOMAINS.contains(parts.takeLast(2).joinToString("."))) return clean
    val tldParts = setOf("co", "com", "org", "net", "gov", "edu", "ac", "or", "ne", "go", "gob", "nic", "mil")
    // A two-letter last label after a listed second-level label keeps three labels, e.g.
    // "shop.example.co.uk" gives "example.co.uk"; otherwise "shop.example.com" gives
    // "example.com".
    val keep = if (parts.last().length == 2 && parts[parts.size - 2] in tldParts) 3 else 2
    return parts.takeLast(keep).joinToString(".")
}

internal fun MainActivity.handleDownload(url: String, userAgent: String?, contentDisposition: String?, mimetype: String?) {
    val name = MimeResolver.resolveName(url, contentDisposition, mimetype, this::extForMime, this::mimeForExt)
    // Only the page can read a blob URL, so a script fetches it and hands a base64 data URL to
    // AndroidApp.saveBase64File. JSONObject.quote turns each value into a valid JavaScript string
    // literal.
    if (url.startsWith("blob:")) {
        val js = "(async function(){try{const r=await fetch(${JSONObject.quote(url)});" +
            "const b=await r.blob();\n" +
            "const fr=new FileReader();fr.onload=function(){AndroidApp.saveBase64File(" +
            "${JSONObject.quote(name)}, b.type||${JSONObject.quote(mimetype.orEmpty())}, " +
            "fr.result)};fr.readAsDataURL(b);}catch(e){AndroidApp.toast('Download failed: '+e)}})();"
        if (config.jsBridgeEnabled) {
            webView.evaluateJavascript(js, null)
        } else {
            Toast.makeText(this, "Enable the JavaScript bridge to save generated files", Toast.LENGTH_LONG).show()
        }
        return
    }
    if (url.startsWith("data:")) {
        // Takes the MIME type between "data:" and the first ';' or ','. For example
        // "data:image/png;base64,…" gives "image/png", and a name "file.bin" becomes "file.png".
        val dataMime = url.substringAfter("data:").substringBefore(';').substringBefore(',')
            .ifBlank { "application/octet-stream" }
        val dataExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(dataMime)
        val dataName = if (dataExtension != null && !name.endsWith(".$dataExtension")) {
            name.substringBeforeLast(".") + ".$dataExtension"
        } else {
            name
        }
        Thread(ResourceLoader(url, this, dataName, dataMime)).start()
        return
    }
    downloadFile(url, name, userAgent, mimetype)
}

internal fun MainActivity.downloadFile(url: String, name: String, userAgent: String?, mimetype: String?) {
    // Names are sanitised and capped at 120 characters. A blank name is rebuilt from the URL and
    // MIME type.
    val cleanName = MimeResolver.sanitize(
        if (name.isBlank()) MimeResolver.resolveName(url, null, mimetype, this::extForMime, this::mimeForExt) else name
    ).take(120)
    // The asset host exists only inside the WebView, so DownloadManager cannot fetch it and the
    // file is read locally.
    if (url.startsWith("https://appassets.androidplatform.net/")) {
        Thread(ResourceLoader(url, mimetype, this, cleanName)).start()
        return
    }
    // From API 29 the public Downloads folder can be written without the storage permission.
    if (Build.VERSION.SDK_INT >= 29) {
        enqueueDownload(url, cleanName, userAgent, mimetype, external = true)
        return
    }
    // Asks only when the permission is declared but not yet granted. The callback carries the
    // download arguments so it can resume after the answer.
    if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
        checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        askPermissions(
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            false,
            ForwardingCallback(this, url, cleanName, userAgent, mimetype),
        )
        return
    }
    enqueueDownload(
        url, cleanName, userAgent, mimetype,
        checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED,
    )
}

internal fun MainActivity.enqueueDownload(url: String, name: String, userAgent: String?, mimetype: String?, external: Boolean) {
    try {
        val request = DownloadManager.Request(Uri.parse(url)).apply {
            setMimeType(MimeResolver.resolveMime(name, mimetype, this@enqueueDownload::mimeForExt))
            // The WebView's user agent and the cookies for the URL are sent along, so downloads
            // that need a session behave like page requests.
            addRequestHeader("User-Agent", userAgent ?: webView.settings.userAgentString)
            setTitle(name)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            if (external) {
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            } else {
                setDestinationInExternalFilesDir(this@enqueueDownload, Environment.DIRECTORY_DOWNLOADS, name)
            }
            CookieManager.getInstance().getCookie(url)?.let { addRequestHeader("Cookie", it) }
        }
        val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        manager.enqueue(request)
        Toast.makeText(this, "${Messages.text(MessageKey.DOWNLOADING)} $name…", Toast.LENGTH_SHORT).show()
    } catch (_: Exception) {
        // If the request cannot be built or queued, the URL goes to an outside app.
        openExternalUrl(url)
    }
}

internal fun parseColorOr(value: String, fallback: Int): Int {
    return try {
        // Blank or unparsable strings give the fallback. Example: "#FF0000" gives opaque red.
        if (value.isBlank()) fallback else Color.parseColor(value.trim())
    } catch (_: IllegalArgumentException) {
        fallback
    }
}

internal fun fetchWebViewProviderFactory(): InvocationHandler {
    // Gets the class loader of the WebView implementation: a public call from API 28, and before
    // that through the private static getFactory method, read by reflection.
    val webViewClassLoader = if (Build.VERSION.SDK_INT >= 28) {
        WebView.getWebViewClassLoader()
    } else {
        val factory = try {
            val getFactory = WebView::class.java.getDeclaredMethod("getFactory")
            getFactory.isAccessible = true
            getFactory.invoke(null)
        } catch (e: NoSuchMethodException) {
            throw RuntimeException(e)
        } catch (e: InvocationTargetException) {
            throw RuntimeException(e)
        } catch (e: IllegalAccessException) {
            throw RuntimeException(e)
        }
        factory!!.javaClass.classLoader
    }
    // Loads the glue class without running its static initialisation, then calls its static
    // factory method. Failures in this step are not wrapped.
    return Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false, webViewClassLoader)
        .getDeclaredMethod("createWebViewProviderFactory")
        .invoke(null) as InvocationHandler
}

internal fun Context.cancelAlarm(id: Int) {
    // The stored spec is removed first, so an alarm that still fires finds nothing in fireAlarm
    // and returns.
    getSharedPreferences("fhta_alarms", Context.MODE_PRIVATE).edit().remove(id.toString()).apply()
    // FLAG_NO_CREATE returns null when no matching broadcast exists. Matching uses the request
    // code and the intent's component, not its extras, so this finds the one scheduleAlarm
    // created.
    val pending = PendingIntent.getBroadcast(
        this, id, Intent(this, NotifyReceiver::class.java),
        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
    )
    if (pending != null) {
        val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pending)
        pending.cancel()
    }
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Also removes a notification already posted under the same id.
    nm.cancel(id)
}

internal fun scheduleAlarm(ctx: Context, spec: JSONObject): String {
    // The spec must hold "id" and "at" (epoch milliseconds for RTC_WAKEUP); if either is missing,
    // getLong or getInt throws to the caller.
    val id = spec.getInt("id")
    val intent = Intent(ctx, NotifyReceiver::class.java).putExtra("id", id)
    // FLAG_UPDATE_CURRENT replaces the extras of an existing broadcast with the same id instead of
    // adding another.
    val pending = PendingIntent.getBroadcast(ctx, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val at = spec.getLong("at")
    // An exact alarm is used only when the spec asks for one and, from API 31, the app is allowed
    // to schedule them.
    val exact = spec.optBoolean("exact") &&
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms())
    return try {
        if (exact)
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
        else
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
        // The result tells the caller which kind of alarm was set, or "failed" when both attempts
        // threw.
        if (exact) "exact" else "inexact"
    } catch (_: Exception) {
        return try {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
            "inexact"
        } catch (_: Throwable) {
            "failed"
        }
    }
}

/**
 * Arms the alarm for notification [id] at [atMillis]. The spec holds the fields of a stored
 * fhta_alarms entry, including the tap URL [data], the repeat interval [repeatMs] (0 = once) and
 * [exact]. Returns false only when no alarm could be set.
 */
internal fun scheduleAppNotification(ctx: Context, id: Int, title: String, body: String, atMillis: Long, data: String?, repeatMs: Long, exact: Boolean): Boolean {
    val spec = JSONObject().put("id", id).put("title", title).put("body", body).put("at", atMillis)
        .put("url", data).put("repeat", repeatMs).put("exact", exact)
    return scheduleAlarm(ctx, spec) != "failed"
}

internal fun fireAlarm(ctx: Context, id: Int) {
    val prefs = ctx.getSharedPreferences("fhta_alarms", Context.MODE_PRIVATE)
    // A missing entry means the alarm was cancelled or already consumed.
    val raw = prefs.getString(id.toString(), null) ?: return
    val spec = JSONObject(raw)
    // From API 33 the notification is skipped without the permission, but a repeat is still
    // re-armed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED) {
        showNotification(ctx, id, spec.optString("title"), spec.optString("body"),
            spec.optString("url").takeIf { it.isNotBlank() }, null)
    }
    val repeat = spec.optLong("repeat")
    if (repeat > 0) {
        // Example: at=1000, repeat=600, now=2500. next=1600 has passed, so it advances by
        // ((2500-1600)/600+1)*600=1200 to 2800, the first slot after now.
        var next = spec.getLong("at") + repeat
        val nowMs = System.currentTimeMillis()
        // Skip any intervals that already passed while the device was off.
        if (next <= nowMs) next += ((nowMs - next) / repeat + 1) * repeat
        spec.put("at", next)
        // The spec is saved before it is rescheduled, so a restart before the next fire still
        // finds the new time.
        prefs.edit().putString(id.toString(), spec.toString()).apply()
        scheduleAlarm(ctx, spec)
    } else {
        // One-shot alarms are deleted after firing.
        prefs.edit().remove(id.toString()).apply()
    }
}

internal fun rescheduleAlarms(ctx: Context) {
    val prefs = ctx.getSharedPreferences("fhta_alarms", Context.MODE_PRIVATE)
    val now = System.currentTimeMillis()
    // Due or overdue specs fire now, and fireAlarm re-arms repeats. Future ones are armed again.
    // Bad entries are skipped without stopping the loop.
    for ((key, value) in prefs.all) {
        val spec = try { JSONObject(value as String) } catch (_: Throwable) { continue }
        try {
            if (spec.getLong("at") <= now) fireAlarm(ctx, key.toInt()) else scheduleAlarm(ctx, spec)
        } catch (_: Throwable) {}
    }
}

internal fun showNotification(ctx: Context, id: Int, title: String, body: String, url: String?, bigBody: String?): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // From API 26 a channel must exist before anything is posted.
        NotificationChannels.register()
        nm.createNotificationChannel(NotificationChannels.channel())
    }
    val open = Intent(ctx, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    if (!url.isNullOrBlank()) {
        open.action = Intent.ACTION_VIEW
        open.data = Uri.parse(url)
    }
    // Using id as the request code gives each notification its own PendingIntent, so one URL does
    // not overwrite another's.
    val pending = PendingIntent.getActivity(
        ctx, id, open,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        NotificationChannels.builder(ctx) else Notification.Builder(ctx)
    val icon = ctx.resources.getIdentifier("ic_stat_notify", "drawable", ctx.packageName)
    // A resource named ic_stat_notify is used when present; otherwise the app icon is shown.
    val smallIcon = icon.takeIf { it != 0 } ?: ctx.applicationInfo.icon
    val notification = builder
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(Notification.BigTextStyle().bigText(bigBody?.takeIf { it.isNotBlank() } ?: body))
        .setSmallIcon(smallIcon)
        .setContentIntent(pending)
        .setAutoCancel(true)
        .build()
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    return try {
        nm.notify(id, notification)
        // True only when the notification was posted and notifications are enabled for the app. A
        // SecurityException gives false.
        nm.areNotificationsEnabled()
    } catch (_: SecurityException) {
        false
    }
}
