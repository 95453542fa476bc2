/*
 * Gathers helpers for the shell activity: saving downloaded bytes to public Downloads or an
 * app-private fallback, building and dismissing the splash screen, coloring and showing or hiding
 * the system bars and the URL bar, mapping deep links and walking WebView history. It also holds
 * small standalone utilities for tasks, index checks, random numbers, base64, proxies and grid
 * sampling. The MainActivity extensions share the activity's state. computeBarColors or
 * applyBarColors fill topBarColor and bottomBarColor, which applyStatusBarIcons and
 * applyImmersiveMode then read, so colors must be set before icons are chosen. showSplash records
 * the splash view, its video controller and its start time, and finishSplash reads all three to
 * decide when to hide it.
 */
@file:JvmName("ShellUtils")
package app.shell

import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.MimeTypeMap
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.garvora.shell.MainActivity

import androidx.webkit.internal.ConditionallySupportedFeature
import androidx.webkit.internal.ApiFeature
import androidx.webkit.internal.WebViewFeatureInternal

import e.NotificationChannels

import app.bridge.ClickHandler
import app.bridge.FullscreenMode
import app.bridge.MainTask
import app.bridge.MimeResolver
import app.bridge.RoundedOutlineProvider
import app.bridge.PermissionQuery
import app.bridge.SplashController
import app.bridge.SplashVideoListener
import app.bridge.TextTransformer
import app.bridge.WindowApiHelper
import app.bridge.coerceInt
import app.bridge.isInternalUri
import app.bridge.parseColorOr
import app.bridge.shouldOpenInApp

import com.google.android.gms.tasks.Task

import com.google.android.gms.tasks.Tasks

import com.google.zxing.NotFoundException

import com.google.zxing.common.BitMatrix
import com.google.zxing.common.PerspectiveTransform

import java.io.Closeable
import java.io.File
import java.io.Reader
import java.io.StringWriter
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.util.Collections
import kotlin.random.Random

/**
 * Address of the in-app error page. updateUrlBar never shows the URL bar for it, and
 * goBackSkipping never lands on it.
 */
private const val ERROR_URL = "https://appassets.androidplatform.net/__fhta/error"

/**
 * Saves a file to the Downloads directory: through MediaStore on Android 10+,
 * directly into the public Downloads folder on older versions.
 */
fun saveToDownloads(context: Context, fileName: String, mimeType: String, bytes: ByteArray) {
    // From API 29 the file is created as a MediaStore row and written through the content resolver
    // instead of a file path.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            // A blank MIME type is stored as the generic binary type, so the row always has one.
            put(MediaStore.MediaColumns.MIME_TYPE, if (mimeType.isBlank()) "application/octet-stream" else mimeType)
            // The row stays pending while the bytes are written, which keeps a half-written file
            // hidden from other apps. The flag is cleared at the end.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        // A null insert result becomes an exception, which saveDownload catches to switch to its
        // fallback folder.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
            ?: throw IllegalStateException("cannot create file")
        // If openOutputStream returns null, the !! throws a NullPointerException, which
        // saveDownload also catches.
        // A failed write deletes the pending row before the exception goes on.
        try {
            resolver.openOutputStream(uri)!!.use { out ->
                out.write(bytes)
            }
        } catch (e: Exception) {
            resolver.delete(uri, null, null)
            throw e
        }
        // The values are cleared so that the update below changes only the pending flag.
        contentValues.clear()
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
        resolver.update(uri, contentValues, null, null)
        return
    }
    // Below API 29 the bytes go straight into the public Downloads path. Any write failure throws
    // to the caller.
    @Suppress("DEPRECATION")
    val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    downloads.mkdirs()
    val destination = File(downloads, fileName)
    destination.writeBytes(bytes)
    // The media scanner is told about the new file, with no completion callback, so the file
    // appears in media listings.
    MediaScannerConnection.scanFile(
        context, arrayOf(destination.absolutePath), arrayOf(mimeType), null
    )
}

/**
 * Saves [bytes] as [fileName], falling back to the app's external Downloads dir if Downloads is
 * unavailable. Returns a human-readable destination label.
 */
fun saveDownload(ctx: Context, fileName: String, mimeType: String, bytes: ByteArray): String {
    // The name is sanitized first, so the public save and the fallback both use the same
    // extension-corrected name.
    val name = sanitizeFileName(fileName, mimeType)
    // The MIME type stored with the file comes from MimeResolver.resolveMime, given the sanitized name
    // and the caller's type.
    val type = MimeResolver.resolveMime(name, mimeType, TextTransformer(2))
    // Any exception from the public save switches to the app's own folder. This includes a missing
    // MediaStore row or a null stream. The returned label tells the user which folder was used.
    return try {
        saveToDownloads(ctx, name, type, bytes)
        "Downloads/$name"
    } catch (e: Exception) {
        // getExternalFilesDir can return null, for example when shared storage is unavailable, so
        // internal files/downloads is the last resort.
        val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: File(ctx.filesDir, "downloads")
        dir.mkdirs()
        // Failures in this fallback are not caught and propagate to the caller.
        File(dir, name).writeBytes(bytes)
        "App files/Download/$name"
    }
}

/**
 * Applies [statusColor] (status bar, top) and [navColor] (navigation bar, bottom) across the
 * top/bottom bars, the root background, and the status-bar icon appearance.
 */
fun MainActivity.applyBarColors(statusColor: String?, navColor: String?) {
    useSystemBars = true
    // A null argument leaves that bar's color untouched. A blank or unparsable value also keeps
    // the current color: for example "#12345" makes parseColor throw IllegalArgumentException, and
    // topBarColor stays as it was.
    if (statusColor != null) {
        topBarColor = try {
            if (statusColor.isBlank()) topBarColor else Color.parseColor(statusColor.trim())
        } catch (e: IllegalArgumentException) {
            topBarColor
        }
    }
    if (navColor != null) {
        bottomBarColor = try {
            if (navColor.isBlank()) bottomBarColor else Color.parseColor(navColor.trim())
        } catch (e: IllegalArgumentException) {
            bottomBarColor
        }
    }
    topBar.setBackgroundColor(topBarColor)
    bottomBar.setBackgroundColor(bottomBarColor)
    // The root view is painted with the bottom bar color, not the top one.
    root.setBackgroundColor(bottomBarColor)
    applyStatusBarIcons()  // contrast against the (possibly new) bar colors
}

/**
 * Returns an immutable set holding only [element].
 */
fun <T> singletonSetOf(element: T): Set<T> {
    // Collections.singleton returns a set that throws on any attempt to modify it.
    return Collections.singleton(element)
}

/**
 * Returns the "shared" directory inside the cache dir, creating it if needed.
 */
fun sharedCacheDir(context: Context): File {
    // mkdirs does nothing when the folder already exists, so every call returns the same folder,
    // ready for writing.
    val file = File(context.cacheDir, "shared")
    file.mkdirs()
    return file
}

/**
 * Builds the splash screen (image or icon with tagline, optional loader and video) and puts it
 * on top of the window.
 */
fun MainActivity.showSplash() {
    val layout = FrameLayout(this)
    val background = config.splashOptions().optString("background", "")
    // The splash background is the splash "background" option, handed to parseColorOr with the
    // config's backgroundColor as the alternative.
    layout.setBackgroundColor(parseColorOr(background, config.color("backgroundColor", -1)))
    // Marking the layout clickable makes it consume taps, so touches do not reach the views
    // beneath the splash.
    layout.isClickable = true
    // A missing or undecodable splash image gives null. The column layout below then shows the app
    // icon instead.
    val bitmap: Bitmap? = try {
        assets.open("fhta/splash.png").use { BitmapFactory.decodeStream(it) }
    } catch (e: Exception) {
        null
    }
    var playVideo = false
    // Full-image mode needs both a decoded image and fullImage. Otherwise the centered icon column
    // is built, even when fullImage is set but the image is missing.
    if (bitmap != null && config.splashOptions().optBoolean("fullImage", false)) {
        val image = ImageView(this)
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        image.setImageBitmap(bitmap)
        layout.addView(image, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // In this mode the loader is opt-in through loaderOverImage. In the column layout it is
        // added whenever a loader type is configured. It sits 72 dp above the bottom edge.
        if (config.splashOptions().optBoolean("loaderOverImage", false)) {
            val loader = createSplashLoader()
            if (loader != null) {
                val loaderView = loader.first
                val loaderParams = loader.second
                val params = FrameLayout.LayoutParams(loaderParams.width, loaderParams.height, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
                params.bottomMargin = toPx(72)
                layout.addView(loaderView, params)
            }
        }
    } else {
        val column = LinearLayout(this)
        column.orientation = LinearLayout.VERTICAL
        column.gravity = Gravity.CENTER_HORIZONTAL
        // iconSize is bounded by coerceInt to 48..320 before being converted to pixels, and the
        // icon is a square of that size.
        val size = toPx(coerceInt(config.splashOptions().optInt("iconSize", 112), 48, 320))
        val icon = ImageView(this)
        icon.scaleType = ImageView.ScaleType.FIT_CENTER
        if (bitmap != null) {
            icon.setImageBitmap(bitmap)
        } else {
            icon.setImageDrawable(applicationInfo.loadIcon(packageManager))
        }
        // Only the sign of iconRadius is checked here. Any positive value turns on outline
        // clipping with the shape from RoundedOutlineProvider, while 0 or less leaves the icon
        // unclipped.
        if (config.splashOptions().optInt("iconRadius", 24) > 0) {
            icon.clipToOutline = true
            icon.outlineProvider = RoundedOutlineProvider(this)
        }
        column.addView(icon, LinearLayout.LayoutParams(size, size))
        val tagline = config.splashOptions().optString("tagline", "")
        // A blank tagline adds no text view at all.
        if (!tagline.isBlank()) {
            val taglineView = TextView(this)
            taglineView.text = config.splashOptions().optString("tagline", "")
            // The text color is chosen against the same background the layout used, re-read from
            // the config. A light background gets dark gray text and any other gets light gray.
            val textBackground = config.splashOptions().optString("background", "")
            // Dark text on a light splash background, light text otherwise
            taglineView.setTextColor(
                Color.parseColor(
                    if (isLightColor(parseColorOr(textBackground, config.color("backgroundColor", -1)))) "#374151"
                    else "#E5E7EB"
                )
            )
            taglineView.textSize = 16.0f
            taglineView.gravity = Gravity.CENTER
            taglineView.setPadding(toPx(24), toPx(16), toPx(24), 0)
            column.addView(taglineView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        val loader = createSplashLoader()
        if (loader != null) {
            val loaderView = loader.first
            val loaderParams = loader.second
            val params = LinearLayout.LayoutParams(loaderParams.width, loaderParams.height)
            params.topMargin = toPx(28)
            column.addView(loaderView, params)
        }
        // The whole column is wrapped to its content and placed in the middle of the frame.
        layout.addView(column, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
    val video = config.splashOptions().optJSONObject("video")
    if (video != null) {
        // The video asset is only opened and closed to test that it exists. If it is missing,
        // nothing plays even when video options are set.
        val videoAsset = runCatching { assets.open("fhta/splash.mp4").close() }
        if (videoAsset.isSuccess) {
            val prefs = getSharedPreferences("fhta_splash", Context.MODE_PRIVATE)
            // This is a whole-day counter since the epoch, in UTC. For example, any time during
            // the 19000th day gives 19000. A "daily" video plays again once this counter moves
            // past the stored day.
            val today = (System.currentTimeMillis() / 86400000L).toInt()
            val playWhen = video.optString("when", "every")
            // "first": only once ever, "daily": once per day, anything else: every launch
            playVideo = if (playWhen == "first") {
                !prefs.getBoolean("played", false)
            } else {
                // For "daily", the video plays when the stored day differs from today, including
                // the -1 default when nothing is stored. Any other value, including the default
                // "every", plays on every launch.
                playWhen != "daily" || prefs.getInt("day", -1) != today
            }
            // Both markers are written whenever the video plays, so the record stays consistent if
            // the "when" option changes later.
            if (playVideo) {
                prefs.edit().putBoolean("played", true).putInt("day", today).apply()
            }
        }
    }
    if (playVideo) {
        // The !! holds because playVideo can only be true after the same object was found non-null
        // above.
        val videoOptions = config.splashOptions().optJSONObject("video")!!
        val callback = PermissionQuery(this, 2)
        val controller = SplashController(this, videoOptions, callback)
        // The controller is kept on the activity so that finishSplash can wait until it reports
        // finished.
        splashController = controller
        val texture = TextureView(this)
        texture.surfaceTextureListener = SplashVideoListener(controller, texture)
        // The video is drawn into a full-size TextureView added last, so it lies over the image or
        // the column.
        layout.addView(texture, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Only a skippable video gets a tap handler. Otherwise the clickable layout just absorbs
        // taps.
        if (controller.skippable) {
            layout.setOnClickListener(ClickHandler(controller, this, 2))
        }
    }
    val decorView = window.decorView as ViewGroup
    // The splash is added to the decor view rather than the content view, so it sits above all of
    // the activity's content.
    decorView.addView(layout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    splash = layout
    // The start time lets finishSplash enforce minMs.
    splashShownAt = System.currentTimeMillis()
    // With waitForLoad off, finishSplash runs at once and still honors minMs and any video.
    // Otherwise a MainTask is scheduled 10 seconds later.
    if (!config.splashOptions().optBoolean("waitForLoad", true)) {
        finishSplash()
    } else {
        timerHandler.postDelayed(MainTask(this, 9), 10000L)
    }
}

/**
 * Creates the splash loader view ("circle" or "bar") with its size, or null when none is configured.
 */
fun MainActivity.createSplashLoader(): Pair<View, ViewGroup.LayoutParams>? {
    val loaderColor = config.splashOptions().optString("loaderColor", "")
    // The accent color is the default. A loaderColor that fails to parse is ignored and the accent
    // color stays.
    var color = config.accentColor()
    try {
        if (!loaderColor.isBlank()) {
            color = Color.parseColor(loaderColor.trim())
        }
    } catch (e: IllegalArgumentException) {
    }
    val tint = ColorStateList.valueOf(color)
    // Any value other than "circle" or "bar", including the default "none", returns null and no
    // loader is shown.
    val loader = config.splashOptions().optString("loader", "none")
    if (loader == "circle") {
        // loaderSize is bounded to 16..120 and then converted to pixels, and used for both sides
        // of the square spinner.
        val size = toPx(coerceInt(config.splashOptions().optInt("loaderSize", 40), 16, 120))
        val bar = ProgressBar(this)
        bar.indeterminateTintList = tint
        val params = ViewGroup.LayoutParams(size, size)
        return Pair(bar, params)
    }
    if (loader == "bar") {
        val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
        bar.isIndeterminate = true
        bar.indeterminateTintList = tint
        // The bar is four times the loader size wide. With the defaults that is 40 × 4 = 160 dp
        // wide by 6 dp thick. At most it is 120 × 4 = 480 dp wide, with the thickness bounded to
        // 2..24.
        val params = ViewGroup.LayoutParams(
            toPx(coerceInt(config.splashOptions().optInt("loaderSize", 40), 16, 120) * 4),
            toPx(coerceInt(config.splashOptions().optInt("loaderThickness", 6), 2, 24))
        )
        return Pair(bar, params)
    }
    return null
}

/**
 * Colors the URL bar and its texts for the current light or dark theme.
 */
fun MainActivity.applyUrlBarTheme() {
    // Only a LinearLayout URL bar is themed. A missing bar or any other view type leaves the
    // colors untouched.
    val bar = closeButton as? LinearLayout
    if (bar != null) {
        val dark = isDarkTheme()
        // The host and label share one text color, light on the dark bar and dark on the light
        // bar, so they stay readable when the theme changes.
        val textColor = if (dark) Color.rgb(232, 234, 237) else Color.rgb(32, 33, 36)
        bar.setBackgroundColor(if (dark) Color.rgb(32, 33, 36) else Color.rgb(241, 243, 244))
        urlText?.setTextColor(textColor)
        closeButtonView?.setTextColor(textColor)
    }
}

/**
 * Picks dark or light status/navigation bar icons from the config or from the bar colors.
 */
fun MainActivity.applyStatusBarIcons() {
    // An explicit "dark" or "light" wins. Any other value, including the default "auto", picks
    // dark icons over a light bar color, so the bar colors must be set first.
    val statusIcons = config.json.optString("statusIcons", "auto")
    val darkStatusIcons = when (statusIcons) {
        "dark" -> true
        "light" -> false
        else -> isLightColor(topBarColor)
    }
    val navIcons = config.json.optString("navIcons", "auto")
    val darkNavIcons = when (navIcons) {
        "dark" -> true
        "light" -> false
        else -> isLightColor(bottomBarColor)
    }
    val sdk = Build.VERSION.SDK_INT
    // From API 30 the appearance is set through the insets controller. If the window has no
    // controller yet, nothing changes.
    if (sdk >= 30) {
        val controller = window.insetsController ?: return
        // 8: light status bar appearance, 16: light navigation bar appearance
        WindowApiHelper.setBarsAppearance(controller, (if (darkStatusIcons) WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS else 0) or (if (darkNavIcons) WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS else 0))
        return
    }
    // Before API 30 the legacy visibility flags are edited one bit at a time, and all other bits
    // of the current value are kept.
    val current = window.decorView.systemUiVisibility
    var flags = if (darkStatusIcons) current or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else current and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    // The navigation icon bit is only changed from API 26. On older versions only the status icons
    // follow the setting.
    if (sdk >= 26) {
        flags = if (darkNavIcons) flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR else flags and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
    }
    window.decorView.systemUiVisibility = flags
}

/**
 * Shows the host of [url] in the URL bar; the bar is visible only for external http(s) pages.
 */
fun MainActivity.updateUrlBar(url: String?) {
    val bar = closeButton ?: return
    val uri = if (url != null) Uri.parse(url) else null
    // The bar is shown only for http or https pages that are not the error page and that
    // isInternalUri rejects.
    val showUrl = uri != null && url != ERROR_URL &&
        (uri.scheme == "http" || uri.scheme == "https") && !isInternalUri(uri)
    if (showUrl) {
        val pageUri = uri!!
        val hostView = urlText
        if (hostView != null) {
            val host = pageUri.host
            hostView.text = if (host != null) host.removePrefix("www.") else url
        }
        val lock = (bar as? LinearLayout)?.findViewWithTag<View>("lock")
        if (lock != null) {
            // The lock view is shown only for https pages.
            lock.visibility = if (pageUri.scheme == "https") View.VISIBLE else View.GONE
        }
    }
    // A fullscreen view hides the bar even for external pages. Visibility is written only when it
    // changes, so repeated calls in the same state do nothing.
    val visible = showUrl && customView == null
    if ((bar.visibility == View.VISIBLE) != visible) {
        bar.visibility = if (visible) View.VISIBLE else View.GONE
    }
}

/**
 * Returns the content:// URI under which [file] is shared by the app's file provider.
 */
fun fileContentUri(context: Context, file: File): Uri {
    // The authority is the package name plus a fixed suffix. Only the file's name,
    // percent-encoded, forms the path, and its folder is not part of the URI.
    val authority = context.packageName + ".fhta.files"
    return Uri.parse("content://" + authority + "/" + Uri.encode(file.name))
}

/**
 * Applies the configured screen orientation name.
 */
fun MainActivity.applyOrientation(orientation: String) {
    // Any name not listed, including a blank one, falls through to -1.
    requestedOrientation = when (orientation) {
        "sensor_landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        "sensor" -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        "sensor_portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}

/**
 * Shows or hides the system bars according to [MainActivity.currentFullscreenMode].
 */
fun MainActivity.applyImmersiveMode() {
    val mode = currentFullscreenMode()
    val sdk = Build.VERSION.SDK_INT
    if (sdk >= 30) {
        val controller = window.insetsController
        if (controller != null) {
            // The mode is read by ordinal: 0 hides nothing, 1 hides only the status bar and 2
            // hides all system bars. Each ordinal has a matching set of bars to show.
            val hide = when (mode.ordinal) {
                0 -> 0
                1 -> WindowInsets.Type.statusBars()
                2 -> WindowInsets.Type.systemBars()
                else -> throw NoWhenBranchMatchedException()
            }
            val show = when (mode.ordinal) {
                0 -> WindowInsets.Type.systemBars()
                1 -> WindowInsets.Type.navigationBars()
                2 -> 0
                else -> throw NoWhenBranchMatchedException()
            }
            // A zero mask means there are no bars in that direction, so that call is skipped.
            if (show != 0) {
                controller.show(show)
            }
            if (hide != 0) {
                // The controller's behavior is set before any bars are hidden.
                WindowApiHelper.setTransientBarsBehavior(controller)
                controller.hide(hide)
            }
        }
    } else {
        // Before API 30 the mode becomes one of two legacy flag sets, one for hiding any bars and
        // one for hiding none. Bit 2 is added only when all bars are hidden.
        val base = if (mode != FullscreenMode.NONE) 5892 else 1792
        val flags = if (mode == FullscreenMode.ALL) base or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION else base
        // Keep only the light-icon bits of the current flags
        val merged = (((if (sdk >= 26) View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR else 0) or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) and window.decorView.systemUiVisibility) or flags
        if (window.decorView.systemUiVisibility != merged) {
            window.decorView.systemUiVisibility = merged
        }
        // Icon colors are recomputed after the flags change, because only the old icon bits were
        // carried over.
        applyStatusBarIcons()
    }
    // Insets are requested again on every API level, so the layout picks up the new bar
    // visibility.
    root.requestApplyInsets()
}

/**
 * Goes back to the nearest history entry that is not the error page, a data: URL or [currentUrl]
 * itself. Returns false when there is none.
 */
fun MainActivity.goBackSkipping(currentUrl: String?): Boolean {
    // The search works on a copy of the history. It starts one entry before the current one and
    // walks back until an entry qualifies.
    val history = webView.copyBackForwardList()
    // Trailing slashes are ignored in the comparison. For example, with history [A, B, error page,
    // A/] at index 3 and currentUrl "A", index 2 is skipped as the error page and index 1 (B) is
    // chosen.
    val current = currentUrl?.trimEnd('/')
    var index = history.currentIndex - 1
    while (index >= 0) {
        val url = history.getItemAtIndex(index)?.url
        if (url != null && url != ERROR_URL && !url.startsWith("data:") && url.trimEnd('/') != current) {
            break
        }
        index--
    }
    if (index < 0) {
        return false
    }
    showingFailedPage = false
    // The offset is negative: moving from index 3 to index 1 passes -2 and goes back two steps.
    webView.goBackOrForward(index - history.currentIndex)
    return true
}

/**
 * Returns the bar color to use for the current theme.
 */
fun MainActivity.themedColor(color: Int, darkColor: Int?): Int {
    // In dark theme an explicit dark color wins. Failing that, a light color is swapped for the
    // config's dark color, or black if there is none, while a dark color is kept.
    if (isDarkTheme()) {
        if (darkColor != null) {
            return darkColor
        }
        if (isLightColor(color)) {
            return config.darkBackgroundColor ?: Color.BLACK
        }
    }
    return color
}

/**
 * Blends [color] over the page background with [alphaPercent] (0..100) opacity.
 */
fun MainActivity.blendWithBackground(color: Int, alphaPercent: Int): Int {
    // The percent is bounded to 0..100 and turned into a fraction, and each channel is mixed
    // linearly and truncated. For example, red 200 over a background red of 0 at 50 gives 100. At
    // 100 the color comes back unchanged and at 0 the background does. The result is always
    // opaque.
    val alpha = coerceInt(alphaPercent, 0, 100) / 100.0f
    val base = backgroundColor()
    val inverse = 1 - alpha
    val green = (Color.green(base) * inverse + Color.green(color) * alpha).toInt()
    return Color.rgb(
        (Color.red(base) * inverse + Color.red(color) * alpha).toInt(),
        green,
        (Color.blue(base) * inverse + Color.blue(color) * alpha).toInt()
    )
}

/**
 * Wraps [handler] in a proxy implementing [type], or returns null without a handler.
 */
fun <T> createProxy(type: Class<T>, handler: InvocationHandler?): T? {
    // No proxy is built without a handler.
    if (handler == null) {
        return null
    }
    // The proxy is defined in MainActivity's class loader, so the interface type must be visible
    // from that loader.
    return type.cast(Proxy.newProxyInstance(MainActivity::class.java.classLoader, arrayOf(type), handler))
}

/**
 * Throws if [radix] is outside 2..36.
 */
fun checkRadix(radix: Int) {
    // Only bases 2 through 36 are accepted, so 1 or 37 throws.
    if (!(2 <= radix && radix <= 36)) {
        throw IllegalArgumentException("radix $radix was not in valid range ${IntRange(2, 36)}")
    }
}

/**
 * Throws if [fromIndex]..[toIndex] is not a valid range within [size].
 */
fun checkRangeIndexes(fromIndex: Int, toIndex: Int, size: Int) {
    // Bounds are checked before order. A negative fromIndex or a toIndex past size gives
    // IndexOutOfBoundsException. Equal indexes form a valid empty range, and fromIndex 5 with
    // toIndex 3 inside size 10 gives IllegalArgumentException.
    if (fromIndex < 0 || toIndex > size) {
        throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
    }
    if (fromIndex <= toIndex) {
        return
    }
    throw IllegalArgumentException("fromIndex: $fromIndex > toIndex: $toIndex")
}

/**
 * Turns [fileName] into a safe file name whose extension fits [mimeType].
 */
fun sanitizeFileName(fileName: String, mimeType: String): String {
    // 1. Get just the filename and remove characters that are illegal in file paths
    var baseName = File(fileName).name.replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001F]"), "_").trim()
    // 2. If the filename is empty, use the default name
    if (baseName.isBlank()) baseName = "download"
    // Clean MIME type (remove parameters like "text/html; charset=utf-8")
    val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType.substringBefore(';').trim())
    // A blank, octet-stream or binary/ type never replaces an extension the name already has.
    val genericType = mimeType.isBlank() || mimeType.startsWith("application/octet-stream") ||
        mimeType.startsWith("binary/")
    if (extension != null && !('.' in baseName)) {
        // Case 1: No extension exists (e.g., "report"). Just add the correct one.
        baseName = "${baseName}.${extension}"
    } else if (extension != null && !genericType) {
        // This branch is reached only when the name contains a dot, because the branch above
        // handles the dotless case whenever an extension is known.
        val ext = baseName.substringAfterLast('.', baseName).lowercase()
        // Example: "report.txt" with application/pdf maps txt to text/plain. The top-level types
        // differ, so the name becomes "report.pdf". "page.html" sent as text/plain shares the
        // top-level type, but html is in the list and the full types differ, so it becomes
        // "page.txt".
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
        // If the extension doesn't match the MIME type (e.g., .txt for a PDF)
        if (type == null || type.substringBefore('/') != mimeType.substringBefore('/') ||
            (type != mimeType.substringBefore(';').trim() && ext in setOf(
                "bin",
                "dat",
                "tmp",
                "htm",
                "html",
                "txt"
            ))
        ) {
            // Strip the old wrong extension and apply the correct one
            baseName = "${baseName.substringBeforeLast('.')}.${extension}"
        }
    }
    // Return the name, safely truncated to 120 characters max
    return baseName.take(120)
}

/**
 * Closes [closeable], attaching a failure while closing to [cause] as a suppressed exception.
 */
fun closeFinally(closeable: Closeable?, cause: Throwable?) {
    // A null closeable is ignored.
    if (closeable == null) {
        return
    }
    // With no earlier failure, an error while closing propagates unchanged.
    if (cause == null) {
        closeable.close()
        return
    }
    try {
        closeable.close()
    } catch (closeException: Throwable) {
        // An exception is never suppressed into itself, since addSuppressed throws for that.
        if (cause !== closeException) {
            // When the SDK level is unknown (null) or 19 and above, addSuppressed is called
            // directly. If the reflective method is absent, nothing is recorded.
            val sdkInt: Int? = Build.VERSION.SDK_INT
            if (sdkInt != null && sdkInt < 19) {
                // Before API 19 addSuppressed is only reachable through reflection
                cause.addSuppressed(closeException)
                return
            }
            cause.addSuppressed(closeException)
        }
    }
}

/**
 * Computes the status and navigation bar colors from the config.
 */
fun MainActivity.computeBarColors() {
    // Each bar color goes through themedColor for the dark theme and then through
    // blendWithBackground. An alpha of 100, the default, keeps the themed color, and 0 gives the
    // page background.
    topBarColor = blendWithBackground(
        themedColor(config.color("statusBarColor", -1), config.optionalColor("statusBarColorDark")),
        config.json.optInt("statusBarAlpha", 100)
    )
    bottomBarColor = blendWithBackground(
        themedColor(config.color("navBarColor", -1), config.optionalColor("navBarColorDark")),
        config.json.optInt("navBarAlpha", 100)
    )
}

/**
 * Decodes base64 content, optionally given as a data: URL, refusing files over 48 MB.
 */
fun decodeBase64Data(data: String): ByteArray {
    var payload = data
    // For a data: URL the payload is everything after the first comma. Without a comma the whole
    // string is kept.
    if (payload.startsWith("data:")) {
        payload = payload.substringAfter(',', payload)
    }
    // The size is estimated before decoding, at 3 bytes for every 4 characters. Strings of about
    // 67 million characters or more (48 MB × 4 / 3) are refused.
    if (payload.length / 4 * 3 > 50331648) {
        throw IllegalArgumentException("File too large (max 48 MB)")
    }
    try {
        // Invalid base64 makes Base64.decode throw IllegalArgumentException, which passes through.
        // Running out of memory is turned into the same type, so callers handle a single exception
        // type.
        return Base64.decode(payload, Base64.DEFAULT)
    } catch (e: OutOfMemoryError) {
        throw IllegalArgumentException("Not enough memory for this file")
    }
}

/**
 * Maps a VIEW intent to the URL to open in the app, or null when it is not a deep link.
 */
fun MainActivity.resolveDeepLink(intent: Intent?): String? {
    if (intent != null) {
        val data = intent.data
        if (data != null && intent.action == "android.intent.action.VIEW") {
            if (data.scheme != "http" && data.scheme != "https") {
                // lastDeeplinkUrl keeps the original, unrewritten link.
                lastDeeplinkUrl = data.toString()
                val host = data.host ?: ""
                // The host is treated as the first path segment, and slashes at either end are
                // trimmed. A link with host shop, path /item and query x=1 gives the path
                // "shop/item" and the query "?x=1".
                val path = (host + (data.path ?: "")).trim('/')
                val query = data.encodedQuery?.let { "?$it" } ?: ""
                val fragment = data.encodedFragment?.let { "#$it" } ?: ""
                // In url mode the path is appended to the configured url without its trailing
                // slash. An empty path keeps just the base plus any query and fragment.
                if (config.json.optString("mode", "local") == "url") {
                    val base = config.json.optString("url", "").trimEnd('/')
                    if (path.isEmpty()) {
                        return base + query + fragment
                    }
                    return "$base/$path$query$fragment"
                }
                // In local mode an empty path opens the start URL. Otherwise the path is served
                // from the app's asset host.
                if (path.isEmpty()) {
                    return startUrl() + query + fragment
                }
                return "https://appassets.androidplatform.net/$path$query$fragment"
            }
            // An http or https link opens in the app only when shouldOpenInApp accepts it.
            // Otherwise null is returned.
            if (shouldOpenInApp(data)) {
                lastDeeplinkUrl = data.toString()
                return data.toString()
            }
        }
    }
    return null
}

/**
 * Compares two characters, optionally ignoring case.
 */
fun charsEqual(first: Char, second: Char, ignoreCase: Boolean): Boolean {
    // Equal characters match without any case work. With ignoreCase, both are upper-cased, and the
    // lower-cased forms of those are compared as a second try for characters whose case mappings
    // differ.
    if (first == second) {
        return true
    }
    if (!ignoreCase) {
        return false
    }
    val firstUpper = Character.toUpperCase(first)
    val secondUpper = Character.toUpperCase(second)
    return firstUpper == secondUpper || Character.toLowerCase(firstUpper) == Character.toLowerCase(secondUpper)
}

/**
 * Returns a task already completed with [exception].
 */
fun <T> failedTask(exception: Exception): Task<T> {
    // The task is filled under its lock, and listeners are flushed only after the lock is
    // released, so listener code never runs while the lock is held.
    return Tasks.forException<T>(exception)
}

/**
 * Returns a task already completed with [result].
 */
fun <T> completedTask(result: T): Task<T> {
    // This follows the same order as failedTask, but stores a result instead of an exception.
    return Tasks.forResult(result)
}

/**
 * Fades and shrinks the refresh spinner away if it is visible.
 */
fun MainActivity.hideRefreshSpinner() {
    // Any visibility other than VISIBLE returns at once. Otherwise the spinner fades to 0 alpha and 40 %
    // scale over 180 ms, and a MainTask runs when the animation ends.
    if (refreshSpinner.visibility != View.VISIBLE) {
        return
    }
    refreshSpinner.animate().alpha(0.0f).scaleX(0.4f).scaleY(0.4f).setDuration(180L)
        .withEndAction(MainTask(this, 7)).start()
}

/**
 * Marks the page as loaded and hides the splash once its minimum time has passed and any
 * splash video is finished.
 */
fun MainActivity.finishSplash() {
    // splashDone is set on every call, even when no splash exists.
    splashDone = true
    val splashView = splash
    if (splashView != null) {
        val video = splashController
        // While a splash video is still unfinished, this call schedules nothing.
        if (video == null || video.finished) {
            // The splash stays for at least minMs after showSplash. With minMs 1000, a load after
            // 300 ms posts the hide 700 ms later, and a load after 1500 ms posts it at once.
            val remaining = config.splashOptions().optLong("minMs", 1000L) - (System.currentTimeMillis() - splashShownAt)
            val delay = if (remaining < 0L) 0L else remaining
            splashView.postDelayed(splashRunnable, delay)
            return
        }
    }
}

/**
 * Returns whether the WebView feature named [featureName] is supported.
 */
fun isFeatureSupported(featureName: String): Boolean {
    // Reads a Features field so that the class is initialised before the lookup
    WebViewFeatureInternal.VISUAL_STATE_CALLBACK
    // All known features are scanned by name. An unknown name throws instead of returning false. A
    // match counts as supported when either the framework or the WebView reports it.
    val features: Collection<ConditionallySupportedFeature> = Collections.unmodifiableSet(ApiFeature.values())
    val matching = HashSet<ConditionallySupportedFeature>()
    for (feature in features) {
        if ((feature as ApiFeature).publicFeatureName == featureName) {
            matching.add(feature)
        }
    }
    if (matching.isEmpty()) {
        throw RuntimeException("Unknown feature $featureName")
    }
    for (feature in matching) {
        val entry = feature as ApiFeature
        if (entry.isSupportedByFramework() || entry.isSupportedByWebView()) {
            return true
        }
    }
    return false
}

/**
 * Returns whether [color] is light by its perceived brightness.
 */
fun MainActivity.isLightColor(color: Int): Boolean {
    // Brightness weights red by 0.299, green by 0.587 and blue by 0.114, giving 0..255, and
    // anything above 160 counts as light. Pure white (255) is light, mid gray (128) is dark, and
    // pure green (about 149.7) is dark.
    val red = Color.red(color) * 0.299
    val redGreen = Color.green(color) * 0.587 + red
    return Color.blue(color) * 0.114 + redGreen > 160.0
}

/**
 * Returns an immutable list holding only [element].
 */
fun <T> singletonListOf(element: T): List<T> {
    return Collections.singletonList(element)
}

/**
 * Loads the start URL into the WebView.
 */
fun MainActivity.loadStartUrl() {
    // The address comes from startUrl(), the same one resolveDeepLink uses for an empty local
    // path.
    webView.loadUrl(startUrl())
}

/**
 * Returns a random number from [range].
 */
fun randomIn(range: IntRange): Int {
    val random = Random.Default
    if (range.isEmpty()) {
        throw IllegalArgumentException("Cannot get random in empty range: $range")
    }
    // nextInt(from, until) excludes until, so last + 1 is passed. When last is Int.MAX_VALUE that
    // would overflow, so the range is shifted down by one and the result back up. When the range
    // covers every Int, any nextInt value is valid.
    return if (range.last < Int.MAX_VALUE) {
        random.nextInt(range.first, range.last + 1)
    } else if (range.first > Int.MIN_VALUE) {
        random.nextInt(range.first - 1, range.last) + 1
    } else {
        random.nextInt()
    }
}

/**
 * Reads the rest of this reader into a string.
 */
fun Reader.readFully(): String {
    // The reader is read in DEFAULT_BUFFER_SIZE chunks until read returns -1. The reader is not
    // closed here.
    val writer = StringWriter()
    val buffer = CharArray(DEFAULT_BUFFER_SIZE)
    var n = read(buffer)
    while (n >= 0) {
        writer.write(buffer, 0, n)
        n = read(buffer)
    }
    return writer.toString()
}

/**
 * Runs the activity's UI task on the main thread.
 */
fun MainActivity.runUiRefresh() {
    // runOnUiThread runs the task at once when called on the main thread, and posts it otherwise.
    runOnUiThread(MainTask(this, 6))
}

/**
 * Samples [image] through [transform] into a [dimensionX] x [dimensionY] grid.
 */
fun sampleGrid(image: BitMatrix, dimensionX: Int, dimensionY: Int, transform: PerspectiveTransform): BitMatrix {
    // A zero or negative size gives not-found before any sampling.
    if (dimensionX <= 0 || dimensionY <= 0) throw NotFoundException.getNotFoundInstance()

    val bits = BitMatrix(dimensionX, dimensionY)
    // Points are stored as interleaved x,y pairs, so a row of dimensionX cells needs twice that
    // many floats.
    val maxValue = dimensionX * 2
    val points = FloatArray(maxValue)
    for (y in 0 until dimensionY) {
        val rowCenter = y + 0.5f
        var j = 0
        while (j < maxValue) {
            // Each cell is sampled at its center. Pair index j holds x = j/2 + 0.5 with integer
            // division, so j = 4 gives x = 2.5, and y is the row center.
            points[j] = j / 2 + 0.5f
            points[j + 1] = rowCenter
            j += 2
        }

        // The coefficients are read once per row. Each point maps to x' = (a11·x + a21·y + a31) /
        // (a13·x + a23·y + a33), and y' is formed the same way with a12, a22 and a32.
        transform.transformPoints(points)
        val last = maxValue - 1

        val maxX = image.width
        val maxY = image.height
        // Points just outside the image are moved onto its edge; checking stops at the first
        // point that needed no change
        var nudged = true
        var offset = 0
        while (offset < last && nudged) {
            val px = points[offset].toInt()
            val py = points[offset + 1].toInt()
            // A point more than one pixel outside the image gives not-found. Exactly -1, or
            // exactly the width or height, is clamped to the edge pixel. toInt truncates toward
            // zero, so -0.7 becomes 0 and already counts as inside.
            if (px < -1 || px > maxX || py < -1 || py > maxY) {
                throw NotFoundException.getNotFoundInstance()
            }
            if (px == -1) {
                points[offset] = 0.0f
                nudged = true
            } else if (px != maxX) {
                // An in-range x ends the scan, unless the y check just below clamps a value and
                // sets the flag again.
                nudged = false
            } else {
                points[offset] = (maxX - 1).toFloat()
                nudged = true
            }
            if (py == -1) {
                points[offset + 1] = 0.0f
                nudged = true
            } else if (py == maxY) {
                points[offset + 1] = (maxY - 1).toFloat()
                nudged = true
            }
            offset += 2
        }

        // Same check from the other end of the row
        nudged = true
        // Starts at the last pair's x and moves toward the row's start.
        offset = maxValue - 2
        while (offset >= 0 && nudged) {
            val px = points[offset].toInt()
            val py = points[offset + 1].toInt()
            if (px < -1 || px > maxX || py < -1 || py > maxY) {
                throw NotFoundException.getNotFoundInstance()
            }
            if (px == -1) {
                points[offset] = 0.0f
                nudged = true
            } else if (px != maxX) {
                nudged = false
            } else {
                points[offset] = (maxX - 1).toFloat()
                nudged = true
            }
            if (py == -1) {
                points[offset + 1] = 0.0f
                nudged = true
            } else if (py == maxY) {
                points[offset + 1] = (maxY - 1).toFloat()
                nudged = true
            }
            offset -= 2
        }

        var x = 0
        while (x < maxValue) {
            try {
                // An index error from image.get for any remaining out-of-range point is reported
                // as not-found.
                if (image.get(points[x].toInt(), points[x + 1].toInt())) {
                    // x / 2 turns the pair index back into the column number.
                    bits.set(x / 2, y)
                }
            } catch (e: ArrayIndexOutOfBoundsException) {
                throw NotFoundException.getNotFoundInstance()
            }
            x += 2
        }
    }

    return bits
}

/**
 * Creates the app's notification channel, so that notifications can be posted on Android 8 and
 * later.
 */
fun MainActivity.initNotifications() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationChannels.register()
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannels.channel())
    }
}
