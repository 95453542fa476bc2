/*
 * Hosts one WebView that shows either a configured remote URL or bundled pages served under the
 * appassets origin. Around it, the activity builds native chrome from a JSON config: colored
 * system-bar spacers, an optional toolbar, a close bar for in-app external pages, hidden ad
 * frames, a bottom tab bar and a drawer laid over the window decor. onCreate loads the config,
 * builds the views from top to bottom, configures WebView settings, user agent, JavaScript
 * interfaces and document-start scripts, then picks the first page: a recovery page after repeated
 * hangs, a saved URL, a deep link or the start URL, which a maintenance, force-update or offline
 * page can replace. Lifecycle methods pause and resume the WebView, sensors, device-bridge work
 * and a network callback, and back handling closes native overlays before touching history. When
 * the WebView cannot be created, noWebView is set, most lateinit fields stay unset, and every
 * lifecycle method checks that flag first.
 */
package com.garvora.shell

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.ServiceWorkerController
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import app.bridge.PullRefreshView
import app.bridge.BackCallbackRegistrar
import app.bridge.BackInvokedListener
import app.bridge.ClickHandler
import app.bridge.ContrastApiHelper
import app.bridge.DeviceBridge
import app.bridge.DownloadHandler
import app.bridge.LocationUpdateRequest
import app.bridge.FullscreenMode
import app.bridge.MainTask
import app.bridge.MessageKey
import app.bridge.NativeStorageBridge
import app.bridge.ShellClickAction
import app.bridge.NavigationChrome
import app.bridge.NetErrorKind
import app.bridge.NetworkStateCallback
import app.bridge.PermissionRequestTask
import app.bridge.PermissionQuery
import app.bridge.PullToRefreshTouchListener
import app.bridge.WebRequestInterceptor
import app.bridge.RollupManager
import app.bridge.RulesBridge
import app.bridge.Messages
import app.bridge.PageSensors
import app.bridge.ServiceWorkerInterceptor
import app.bridge.ShellChromeClient
import app.bridge.ShellWebViewClient
import app.bridge.Slot
import app.bridge.SplashController
import app.bridge.RevealOrNavigateAction
import app.bridge.UiTask
import app.bridge.WebBridge
import app.bridge.loadConfig
import app.bridge.StringActionTask
import app.bridge.isNetworkAvailable
import app.bridge.sanitizeText
import app.bridge.showErrorPage
import app.bridge.showOfflinePage
import app.bridge.WindowApiHelper
import app.bridge.WindowInsetsHandler
import app.compat.CutoutCompat
import app.core.AppConfig
import app.shell.*

import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.internal.WebViewFeatureInternal
import androidx.webkit.internal.WebViewGlueCommunicator

import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.FloatRef

import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface
import org.json.JSONArray
import org.json.JSONObject

import java.io.File

class MainActivity : Activity() {

    /**
     * Pending file-chooser reply; onActivityResult answers it only for request code 42 and clears
     * it first, so it is answered at most once.
     */
    @JvmField var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Output target given to the camera; used only when the chooser result carries no URIs, and
     * only if the matching file in sharedCacheDir exists and is non-empty.
     */
    @JvmField var cameraOutputUri: Uri? = null
    /**
     * Wall-clock time of the back press that armed exit in handleExit; starting at 0 means the
     * first press always arms rather than exits.
     */
    var lastBackPressMillis: Long = 0
    lateinit var sensors: PageSensors
    lateinit var chrome: NavigationChrome
    lateinit var chromeClient: ShellChromeClient
    /**
     * When true, handleBack hands the back press to the page as fhta:back, but only after every
     * native overlay has had its chance.
     */
    @JvmField var backIntercepted = false
    /**
     * Volatile because it may be read off the main thread; onSaveInstanceState saves it unless a
     * failed page is showing.
     */
    @JvmField @Volatile var currentUrl: String? = null
    /**
     * Set once onDestroy has destroyed the WebView; onResume, onPause, onNewIntent and
     * onConfigurationChanged check it before touching webView.
     */
    @JvmField var webViewReleased = false
    /**
     * Consumed by onResume, which clears it and calls recreate() before resuming anything else.
     */
    @JvmField var pendingRecreate = false
    /**
     * True when the WebView constructor threw; onCreate then returns early, so root, webView,
     * chrome and the bridges are never initialized.
     */
    @JvmField var noWebView = false
    /**
     * Holds the WebView from the creation probe until it is placed in the layout, then is set back
     * to null.
     */
    var pendingWebView: WebView? = null
    var networkCallback: NetworkStateCallback? = null
    /**
     * While true, saved state keeps failedUrl rather than currentUrl, and back navigation skips
     * failedUrl in history.
     */
    @JvmField var showingFailedPage = false
    var statusUnderCutout = false
    /**
     * Sent as the url of the fhta:deeplink event in onNewIntent once resolveDeepLink returns a
     * target.
     */
    var lastDeeplinkUrl: String? = null
    /**
     * Keeps onResume from loading the block page again on every resume once it has been shown.
     */
    @JvmField var blockPageShown = false
    var urlText: TextView? = null
    var closeButtonView: TextView? = null
    /**
     * Final user-agent string captured at the end of the settings block in onCreate; volatile so
     * other threads see it.
     */
    @JvmField @Volatile var userAgent: String? = null
    lateinit var webView: WebView
    @JvmField var failedUrl: String? = null
    lateinit var config: AppConfig
    lateinit var bridge: WebBridge
    lateinit var deviceBridge: DeviceBridge
    lateinit var ads: Slot
    lateinit var billing: Slot
    @JvmField var resumed = false
    lateinit var monetize: RulesBridge
    lateinit var adTop: FrameLayout
    lateinit var adBottom: FrameLayout
    lateinit var root: LinearLayout
    internal lateinit var topBar: View
    internal lateinit var bottomBar: View
    lateinit var content: FrameLayout
    lateinit var progress: ProgressBar
    lateinit var refreshSpinner: PullRefreshView
    internal var closeButton: View? = null
    /**
     * When true, onConfigurationChanged leaves the spacer and root colors alone.
     */
    var useSystemBars: Boolean = false
    @JvmField internal var splash: View? = null
    var splashShownAt: Long = 0
    @JvmField var splashController: SplashController? = null
    @JvmField var splashDone = false
    internal var customView: View? = null
    var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * onCreate sets its three document-start flags, recording whether each script was registered.
     */
    @JvmField val requestInterceptor = WebRequestInterceptor(this)
    val helper = Slot()
    /**
     * Maps request code to callback; an entry is removed when its result arrives or when the
     * launch throws.
     */
    val activityResultCallbacks = HashMap<Int, (Int, Intent?) -> Any?>()
    /**
     * Starts at 1000 so these codes stay clear of 42, which onActivityResult reserves for the file
     * chooser and checks only after this map.
     */
    var nextRequestCode = 1000
    /**
     * Set from config in onCreate; currentFullscreenMode overrides it to ALL while a full-screen
     * custom view is shown.
     */
    @JvmField var fullscreenMode: FullscreenMode = FullscreenMode.NONE
    /**
     * Filled by computeBarColors, which onCreate calls before the spacer views read these values.
     */
    var topBarColor: Int = Color.WHITE
    var bottomBarColor: Int = Color.WHITE

    // Permissions declared in the manifest.
    val declaredPermissions: Set<String> by lazy(PermissionQuery(this, 0) as () -> Set<String>)
    /**
     * Maps permission request code to a callback that receives the overall grant result;
     * onRequestPermissionsResult removes the entry and ignores codes it does not know.
     */
    @JvmField val permissionRequests = HashMap<Int, (Boolean) -> Any?>()
    @JvmField var nextPermissionRequestCode = 100
    @JvmField val splashRunnable = MainTask(this, 3)
    /**
     * Both handlers post to the main looper; onDestroy drops everything queued on either so
     * nothing runs against destroyed views.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    val timerHandler = Handler(Looper.getMainLooper())

    // Permissions already asked for; persisted in "fhta_perm".
    val permissionsAsked: Set<String> by lazy(PermissionQuery(this, 1) as () -> Set<String>)
    /**
     * Per request code, whether one grant is enough; a missing entry is read as false, so every
     * permission must be granted.
     */
    @JvmField val permissionFlags = HashMap<Int, Boolean>()

    /**
     * Companion fields live for the whole process, so they survive recreate(); onCreate reads
     * crashCount and recoveryUrl to choose a recovery page.
     */
    companion object {
        @JvmField var crashCount = 0
        @JvmField var recoveryTime = 0L
        @JvmField var recoveryUrl: String? = null
        @JvmField val HOSTING_DOMAINS: Set<String> = setOf(
            "github.io", "netlify.app", "vercel.app", "pages.dev", "web.app",
            "firebaseapp.com", "herokuapp.com", "surge.sh", "glitch.me", "repl.co"
        )
    }

    /**
     * Hops to the UI thread so callers on background threads can raise page events; the name and
     * payload go to UiTask.
     */
    fun postEvent(name: String, data: JSONObject) {
        runOnUiThread(UiTask(this, name, data, 4))
    }

    /**
     * Builds the bottom tab bar, returning null when fewer than two tabs are configured. At most
     * five entries are read, each tab takes an equal width share, and every tab is added to
     * chrome.tabEntries with its URL so it can be highlighted later; a non-object entry is skipped
     * but still uses up one of the five slots.
     */
    @Suppress("NewApi")

    private fun buildTabsBar(): LinearLayout? {
        val tabsConfig = chrome.tabsConfig
        if (tabsConfig.length() < 2) return null
        val barBg = chrome.surfaceColor(NavigationChrome.parseColorOr(chrome.config.optString("tabsBackground"), Color.WHITE))
        val inactive = chrome.inactiveTabColor(barBg)
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(barBg)
            elevation = chrome.dp(8).toFloat()
        }
        // Example: seven configured tabs give count 5; with two entries of those five not being
        // objects, three tabs appear.
        val count = minOf(tabsConfig.length(), 5)
        for (i in 0 until count) {
            val tabConfig = tabsConfig.optJSONObject(i) ?: continue
            val url = tabConfig.optString("url")
            val tab = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                background = NavigationChrome.rippleBackground(false)
                isClickable = true
                setOnClickListener(ClickHandler(chrome, url, 0))
            }
            val iconView = TextView(this).apply {
                text = NavigationChrome.iconFor(tabConfig.optString("icon")); setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                gravity = Gravity.CENTER; setTextColor(inactive)
            }
            val labelView = TextView(this).apply {
                text = tabConfig.optString("label"); setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                gravity = Gravity.CENTER; maxLines = 1; setTextColor(inactive)
            }
            tab.addView(iconView); tab.addView(labelView)
            // tag holds the inactive color so the tab can be returned to it after being tinted;
            // onConfigurationChanged resets this tag for the new theme.
            tab.tag = inactive        // remembered so the active tab can be tinted accent
            bar.addView(tab, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
            chrome.tabEntries.add(url to tab)
        }
        // The bar is 60dp tall and is stored on chrome so theme changes can recolor it.
        bar.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, chrome.dp(60))
        chrome.bottomBar = bar
        return bar
    }

    /** Turns a relative link into an absolute URL on the app's own origin. */
    fun resolveUrl(target: String): String? {
        val u = target.trim()
        if (u.isEmpty()) return null
        if (u.startsWith("http://") || u.startsWith("https://")) return u
        val base = if (config.json.optString("mode", "local") == "url") {
            val parent = config.json.optString("url", "").substringBefore('?')
            val origin = Uri.parse(parent); "${origin.scheme}://${origin.authority}"
        } else "https://appassets.androidplatform.net"
        return "$base/" + u.trimStart('/')
    }

    /**
     * Returns whether the activity started. On failure it shows the toast unless the activity is
     * finishing and posts fhta:error with the intent action and the exception's simple class name.
     */
    fun launchIntent(intent: Intent, errorMessage: String): Boolean {
        return try {
            startActivity(intent)
            true
        } catch (e: Exception) {
            if (!isFinishing) Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
            postEvent("fhta:error", JSONObject().put("action", intent.action ?: "").put("message", e.javaClass.simpleName))
            false
        }
    }

    @Suppress("DEPRECATION")
    fun launchForResult(intent: Intent, callback: (Int, Intent?) -> Any?) {
        // The callback is registered before launching so onActivityResult can always route the
        // result; if the launch throws, the entry is removed and the callback gets RESULT_CANCELED
        // with no data at once.
        val rc = nextRequestCode++
        activityResultCallbacks[rc] = callback
        try {
            startActivityForResult(intent, rc)
        } catch (e: Exception) {
            activityResultCallbacks.remove(rc)
            callback(RESULT_CANCELED, null)
        }
    }

    /**
     * Runs MainTask on a new thread at the lowest thread priority.
     */
    fun startBackgroundWork() {
        Thread(MainTask(this, 0)).apply { priority = Thread.MIN_PRIORITY }.start()
    }

    /** Force-update or maintenance page from the remote rules, or null when neither applies. */
    fun buildMaintenancePage(): String? {
        // Builds nothing without an update config, even if rules exist.
        if (config.updateConfig == null) return null
        // Drops the alpha byte for CSS; example: 0xFF112233 becomes "#112233". The text color is
        // dark on light backgrounds and light otherwise.
        val bgHex = "#%06X".format(backgroundColor() and 0xFFFFFF)
        val bgLight = isLightColor(backgroundColor())
        val fg = if (bgLight) "#1F2937" else "#E5E7EB"
        val accent = "#%06X".format(config.accentColor() and 0xFFFFFF)
        // Without a stored rules snapshot there is nothing to show.
        val snapshot = RollupManager.getCurrent(this) ?: return null
        val rules = snapshot.notices
        val force = rules.optJSONObject("force")
        // Maintenance counts as on unless its "on" field is explicitly false.
        val maintenanceObj = rules.optJSONObject("maintenance")?.takeIf { it.optBoolean("on", true) }
        val html = maintenanceObj?.optString("html") ?: ""
        // Force-update wins; custom maintenance HTML is served as-is
        if ((force == null || RollupManager.getVersionCode(this) >= force.optLong("below", 0L)) && !html.isBlank()) return html
        // Each branch yields icon, title, text and button markup, destructured from a four-element
        // list.
        val (icon, title, text, button) = if (force != null && RollupManager.getVersionCode(this) < force.optLong("below", 0L)) {
            // With no update URL, the store page for this package name is used.
            val url = force.optString("url").ifEmpty { "https://play.google.com/store/apps/details?id=$packageName" }
            listOf(
                "⬆️",
                force.optString("title").ifEmpty { "Please update the app" },
                force.optString("text").ifEmpty { "A new version is ready. Update to keep using the app." },
                """<a class="b" href="${RollupManager.escapeXml(url)}">${RollupManager.escapeXml(force.optString("button").ifEmpty { "Update" })}</a>"""
            )
        } else {
            // Re-checks the maintenance switch, since this branch is also reached when no force
            // update applies and the HTML was blank.
            val activeMaintenance = rules.optJSONObject("maintenance")?.takeIf { it.optBoolean("on", true) }
            if (activeMaintenance == null) { return null }
            val maintenanceTitle = rules.optJSONObject("maintenance")?.optString("title").orEmpty()
            // Maintenance without a title shows nothing, even when switched on.
            if (maintenanceTitle.isEmpty()) return null
            val maintenance = rules.getJSONObject("maintenance")
            // An image is used only for an https URL and is escaped into the src attribute;
            // otherwise an emoji icon is shown.
            val iconHtml = if (maintenance.optString("image").startsWith("https://")) "<img src=\"${RollupManager.escapeXml(maintenance.optString("image"))}\" alt=\"\" style=\"max-width:100%;max-height:170px;border-radius:16px\">" else "🛠️"
            // The retry button points at a fixed path on the appassets origin.
            listOf(iconHtml, maintenance.optString("title"), maintenance.optString("text"), """<a class="b" href="https://appassets.androidplatform.net/__fhta_retry">Try again</a>""")
        }
        // Title and text are escaped before going into the markup; icon and button are inserted as
        // they are because they are already built HTML with their values escaped.
        val safeTitle = RollupManager.escapeXml(title)
        return "<!doctype html><html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>$safeTitle</title>" +
            "<style>body{margin:0;min-height:100vh;display:flex;align-items:center;justify-content:center;background:$bgHex;color:$fg;font-family:system-ui,sans-serif;text-align:center}" +
            ".c{padding:32px;max-width:340px}.i{font-size:60px}h1{font-size:22px;margin:12px 0 8px}p{opacity:.75;font-size:15px;line-height:1.5;margin:0 0 28px;white-space:pre-line}" +
            ".b{display:inline-block;background:$accent;color:#fff;border-radius:26px;padding:13px 34px;text-decoration:none;font-weight:600}</style></head><body>" +
            "<div class=\"c\"><div class=\"i\">$icon</div><h1>${RollupManager.escapeXml(title)}</h1><p>${RollupManager.escapeXml(text)}</p>$button</div></body></html>"
    }

    /** App name from the manifest label. */
    fun getAppLabel(): String = applicationInfo.loadLabel(packageManager).toString()

    // When the app theme is forced light or dark, override the UI mode before any
    // resources are read; auto keeps following the device.
    override fun attachBaseContext(newBase: Context) {
        // If the config cannot be read, the theme falls back to light, so light is forced.
        val forced = runCatching { loadConfig(newBase).theme }.getOrDefault("light")
        // Any value other than light or dark, such as auto, leaves the device's night mode
        // untouched.
        if (forced != "light" && forced != "dark") { super.attachBaseContext(newBase); return }
        val overridden = Configuration(newBase.resources.configuration).apply {
            // Clears only the night bits of uiMode, then sets yes or no, so other UI-mode bits are
            // kept.
            uiMode = (uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
                if (forced == "dark") Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
        }
        super.attachBaseContext(newBase)
        // The framework only accepts an override configuration before resources are first created,
        // which is why this happens here rather than in onCreate.
        applyOverrideConfiguration(overridden)
    }

    fun applyDarkMode() {
        val settings = webView.settings
        // Pages are darkened when the theme is dark, or when it is auto and the resolved
        // configuration is night.
        val force = config.theme == "dark" || (config.theme == "auto" && isDarkTheme())
        // From API 33 only algorithmic darkening is set, and darkenPages:false turns it off even
        // in dark mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            @Suppress("DEPRECATION")
            settings.isAlgorithmicDarkeningAllowed = force && config.json.optBoolean("darkenPages", true)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29 to 32 force dark follows the theme; below API 29 nothing is changed.
            @Suppress("DEPRECATION")
            settings.forceDark = if (force) WebSettings.FORCE_DARK_ON else WebSettings.FORCE_DARK_OFF
            // Dark strategy through the WebView support library boundary, when the WebView offers it
            try {
                if (isFeatureSupported("FORCE_DARK_STRATEGY")) {
                    // With darkenPages on, the page's own dark theme is preferred over user-agent
                    // darkening; with it off, only the page's own dark theme is used.
                    val behavior = if (config.json.optBoolean("darkenPages", true)) WebSettingsCompat.DARK_STRATEGY_PREFER_WEB_THEME_OVER_USER_AGENT_DARKENING else WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY
                    // Any failure in this support-library path, including this thrown error, is
                    // swallowed by the catch below, leaving only forceDark set.
                    if (!WebViewFeatureInternal.FORCE_DARK_STRATEGY.isSupportedByWebView()) {
                        throw UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK")
                    }
                    (createProxy(
                        WebSettingsBoundaryInterface::class.java,
                        WebViewGlueCommunicator.getFactory().getWebkitToCompatConverter().convertSettings(settings)
                    ) as WebSettingsBoundaryInterface).setForceDarkBehavior(behavior)
                }
            } catch (_: Throwable) {}
        }
    }

    /**
     * Truncates toward zero; example: 3dp at density 2.75 is 8.25, giving 8px.
     */
    fun toPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    @Suppress("NewApi")

    fun handleExit() {
        // Double-back to exit: arm on the first back, exit on a second back within 2s.
        // Opt out via confirmExit:false.
        if (config.json.optBoolean("confirmExit", true) && System.currentTimeMillis() - lastBackPressMillis > 2000) {
            lastBackPressMillis = System.currentTimeMillis()
            Toast.makeText(this, Messages.text(MessageKey.PRESS_BACK), Toast.LENGTH_SHORT).show()
        } else {
            finish()
        }
    }

    /** Start page: the configured URL, or the bundled entry page (without a trailing index.html). */
    fun startUrl(): String {
        // In url mode the configured URL is returned as given, which is empty when no url is set.
        if (config.json.optString("mode", "local") == "url") {
            return config.json.optString("url", "")
        }
        // Only an exact final segment of index.html is dropped; a path with no slash is compared
        // whole. Examples: "index.html" gives the origin root, "docs/index.html" gives "docs/",
        // and "myindex.html" is kept.
        val path = if (config.startPath.substringAfterLast('/', config.startPath) == "index.html") {
            config.startPath.removeSuffix("index.html")
        } else {
            config.startPath
        }
        return "https://appassets.androidplatform.net/$path"
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Callbacks from launchForResult are served first and end the handling.
        activityResultCallbacks.remove(requestCode)?.let { it(resultCode, data); return }
        // Apart from registered codes, only 42 is handled here, as the file chooser reply.
        if (requestCode != 42) { super.onActivityResult(requestCode, resultCode, data); return }
        val cb = fileChooserCallback ?: return
        // Cleared before replying so a late or repeated result cannot answer the same chooser
        // twice.
        fileChooserCallback = null

        // A cancelled pick still answers the page's chooser, with null.
        if (resultCode != RESULT_OK) { cb.onReceiveValue(null); return }
        // Collect files from multi-select (clip data) and/or a single (data), deduped.
        val list = ArrayList<Uri>()
        // Multi-select results arrive as clip data and a single pick as data; both are read, and
        // the single URI is added only if it is not already present.
        data?.clipData?.let { cd -> for (i in 0 until cd.itemCount) cd.getItemAt(i).uri?.let { list.add(it) } }
        data?.data?.let { d -> if (!list.contains(d)) list.add(d) }
        // Camera capture returns no data: fall back to the file handed to the camera,
        // if it was actually written.
        if (list.isEmpty()) {
            // The camera file is looked up in sharedCacheDir by the URI's last path segment, and
            // is used only if it holds bytes.
            cameraOutputUri?.let { out ->
                val f = File(sharedCacheDir(this), out.lastPathSegment ?: "")
                if (f.exists() && f.length() > 0) list.add(out)
            }
        }

        // An empty list is reported as null rather than an empty array.
        cb.onReceiveValue(if (list.isNotEmpty()) list.toTypedArray() else null)
    }

    /**
     * Older back dispatch goes through handleBack; from API 33 registerBackCallback routes the
     * system callback there too.
     */
    @Suppress("MissingSuperCall")
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = handleBack()

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Immersive mode is re-applied on every configuration change while bars are hidden, before
        // and regardless of the theme check below.
        if (!noWebView && ::root.isInitialized && currentFullscreenMode() != FullscreenMode.NONE) {
            applyImmersiveMode()
        }

        // The rest only matters for the auto theme with a live WebView, since forced themes never
        // change with the device.
        if (noWebView || webViewReleased || config.theme != "auto") return
        applyDarkMode()
        // Background colors are repainted only when a separate dark color is set, because
        // otherwise backgroundColor() does not depend on the theme.
        if (config.darkBackgroundColor != null) {
            val bg = backgroundColor()
            window.setBackgroundDrawable(ColorDrawable(bg))
            content.setBackgroundColor(bg)
            // The WebView keeps its color while the device bridge uses the app layout and has a
            // preview view.
            if (!deviceBridge.usingAppLayout || deviceBridge.previewView == null) webView.setBackgroundColor(
                bg
            )
        }
        // Spacer colors are recomputed only when the activity paints its own bars.
        if (!useSystemBars) {
            computeBarColors()
            topBar.setBackgroundColor(topBarColor)
            bottomBar.setBackgroundColor(bottomBarColor)
            root.setBackgroundColor(bottomBarColor)
            applyStatusBarIcons()
        }
        refreshSpinner.applyTheme(isDarkTheme())
        applyUrlBarTheme()
        // Recolor the bottom tab bar for the new theme.
        chrome.bottomBar?.let { bar ->
            val barBg = chrome.surfaceColor(NavigationChrome.parseColorOr(chrome.config.optString("tabsBackground"), Color.WHITE))
            bar.setBackgroundColor(barBg)
            val inactive = chrome.inactiveTabColor(barBg)
            for ((_, v) in chrome.tabEntries) {
                // Resetting the stored inactive color before applyState lets the active and
                // inactive tabs be re-tinted for the new background.
                v.tag = inactive
            }
            chrome.applyState(chrome.activity.currentUrl, null, chrome.activity.webView.canGoBack())
        }
        // Recolor the drawer for the new theme.
        chrome.drawerPanel?.let { panel ->
            val drawerBg = chrome.surfaceColor(NavigationChrome.parseColorOr(chrome.drawerConfig.optString("background"), Color.WHITE))
            panel.setBackgroundColor(drawerBg)
            // Menu labels and icons get dark text on a light drawer and white otherwise, as when
            // the drawer was built.
            val textColor = if (NavigationChrome.isLightColor(drawerBg)) Color.parseColor("#111827") else Color.WHITE
            for (item in chrome.menuItems) {
                item.setTextColor(textColor)
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The config must be loaded first, because almost every later step reads it.
        config = loadConfig(this)
        sensors = PageSensors(this)
        // MainTask runs here on its own thread, separate from startBackgroundWork.
        Thread(MainTask(this, 1)).start()

        // Bar colors are computed before topBar and bottomBar are created, since both read these
        // fields.
        computeBarColors()

        if (config.json.optBoolean("blockScreenshots", false)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        if (config.json.optBoolean("keepScreenOn", false)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        val orientationName = config.json.optString("orientation", "auto")
        // Orientation comes from config, defaulting to "auto".
        applyOrientation(orientationName)

        // Paint the window background before the page loads.
        window.setBackgroundDrawable(ColorDrawable(backgroundColor()))

        // Creating a WebView fails when Android System WebView is missing or disabled.
        pendingWebView = try { WebView(this) } catch (t: Throwable) { null }

        // Fallback screen: a message and a store button. Returning here leaves every
        // WebView-related field uninitialized, which noWebView tells the lifecycle methods.
        if (pendingWebView == null) {
            noWebView = true
            val pad = toPx(28)
            val col = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                setPadding(pad, pad, pad, pad); setBackgroundColor(Color.WHITE)
            }
            col.addView(TextView(this).apply {
                text = "This app needs Android System WebView.\n\nIt is missing, turned off or being updated on this phone. Update or turn it on in Google Play, then open the app again."
                textSize = 17f; setTextColor(Color.BLACK); gravity = Gravity.CENTER
            })
            col.addView(Button(this).apply {
                text = "Open Google Play"
                setOnClickListener(ShellClickAction(1, this@MainActivity))
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = toPx(20) })
            setContentView(col)
            return
        }

        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        topBar = View(this).apply { setBackgroundColor(topBarColor) }
        bottomBar = View(this).apply { setBackgroundColor(bottomBarColor) }
        content = FrameLayout(this).apply { setBackgroundColor(backgroundColor()) }

        webView = pendingWebView ?: WebView(this)
        webView.setBackgroundColor(
            backgroundColor()
        )
        // Cleared once the WebView is placed in the layout.
        pendingWebView = null
        content.addView(webView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100; progressTintList = ColorStateList.valueOf(
            config.accentColor()
        )
            progressBackgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT); visibility = View.GONE
        }

        // A 3px bar shifted up by 1px, pinned to the top of the content area and hidden until it
        // is used.
        content.addView(progress, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, toPx(3), Gravity.TOP).apply { topMargin = -toPx(1) })
        // The refresh spinner is themed for the current mode now and again on each theme change.
        refreshSpinner = PullRefreshView(this).apply { applyTheme(isDarkTheme()); visibility = View.GONE }
        content.addView(refreshSpinner, FrameLayout.LayoutParams(toPx(40), toPx(40), Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = toPx(8) })

        // --- Native bottom tab bar + drawer menu ---
        // With products to sell, an enabled drawer gets a "restore purchases" item unless it has one.
        val navCfg = run {
            var nav = config.json.optJSONObject("nav") ?: JSONObject()
            val monetizeConfig = config.json.optJSONObject("monetize")
            val rules = (monetizeConfig ?: JSONObject()).optJSONObject("rules")
            // Counts as having products only when the products array is present and non-empty.
            val hasProducts = (rules?.optJSONArray("products")?.length() ?: 0) != 0
            val drawerConfig = nav.optJSONObject("drawer")
            val drawerItems = drawerConfig?.optJSONArray("items")
            // All must hold: products exist, the drawer is enabled, and it has at least one item.
            if (rules != null && hasProducts && drawerConfig != null && drawerItems != null && drawerConfig.optBoolean("enabled") && drawerItems.length() != 0) {
                // Check whether the drawer already has an "action:restore" menu item.
                var hasRestore = false
                for (i in 0 until drawerItems.length()) { val item = drawerItems.optJSONObject(i); if (item?.optString("url") == "action:restore") { hasRestore = true; break } }
                if (!hasRestore) {
                    val texts = rules.optJSONObject("texts")
                    val label = texts?.optString("restore")?.let { if (it.isBlank()) null else it } ?: "Restore purchases"
                    // The nav object is deep-copied through its JSON text so config.json keeps its
                    // original drawer items.
                    val clone = JSONObject(nav.toString())
                    val drawer = clone.getJSONObject("drawer")
                    val items = drawer.getJSONArray("items")
                    // The label comes from rules texts when it is not blank, capped at 40
                    // characters.
                    items.put(JSONObject().put("label", label.take(40)).put("icon", "🔄").put("url", "action:restore"))
                    nav = clone
                }
            }
            nav
        }
        chrome = NavigationChrome(this, navCfg)

        // --- Layout chain: topBar -> navBar -> adTop -> closeBar -> content(WebView) -> adBottom -> tabsBar -> bottomBar ---
        root.addView(topBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0))

        val topBarCfg = chrome.toolbarConfig
        // The toolbar is built only when explicitly enabled; its color defaults to the chrome
        // accent.
        val navBar: LinearLayout? = if (!topBarCfg.optBoolean("enabled", false)) null else {
            val barColor = NavigationChrome.parseColorOr(topBarCfg.optString("color"), chrome.accentColor)
            // Icon and title color default to dark on a light bar and white otherwise, unless
            // textColor is set.
            val iconColor = NavigationChrome.parseColorOr(
                topBarCfg.optString("textColor"),
                if (NavigationChrome.isLightColor(barColor)) Color.parseColor("#111827") else Color.WHITE
            )
            val bar = LinearLayout(this)
            bar.orientation = LinearLayout.HORIZONTAL
            bar.gravity = Gravity.CENTER_VERTICAL
            bar.setBackgroundColor(barColor)
            bar.elevation = chrome.dp(3).toFloat()
            bar.setPadding(chrome.dp(4), 0, chrome.dp(4), 0)
            val drawerCfg = chrome.drawerConfig
            // The menu button appears only for an enabled drawer with at least one item, the same
            // test used when the drawer is built.
            val hasMenu = drawerCfg.optBoolean("enabled", false) && (drawerCfg.optJSONArray("items")?.length() ?: 0) > 0
            if (hasMenu) {
                bar.addView(chrome.makeToolbarButton("\u2630", iconColor, RevealOrNavigateAction(chrome, 0)))
            }
            if (topBarCfg.optBoolean("back", true)) {
                // The back button starts hidden and is handed to chrome, which decides when to
                // show it.
                val back = chrome.makeToolbarButton("\u2190", iconColor, RevealOrNavigateAction(chrome, 1))
                bar.addView(back)
                back.visibility = View.GONE
                chrome.backButton = back
            }
            val title = TextView(this)
            val titleText = topBarCfg.optString("title")
            // A blank configured title falls back to the manifest label.
            title.text = if (titleText.isBlank()) getAppLabel() else titleText
            title.setTextColor(iconColor)
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f)
            title.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            title.maxLines = 1
            title.ellipsize = TextUtils.TruncateAt.END
            title.setPadding(chrome.dp(12), 0, chrome.dp(8), 0)
            chrome.titleView = title
            bar.addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // Home and share are off by default; refresh and back are on.
            if (topBarCfg.optBoolean("home", false)) {
                bar.addView(chrome.makeToolbarButton("\u2302", iconColor, RevealOrNavigateAction(chrome, 2)))
            }
            if (topBarCfg.optBoolean("refresh", true)) {
                bar.addView(chrome.makeToolbarButton("\u27f3", iconColor, RevealOrNavigateAction(chrome, 3)))
            }
            if (topBarCfg.optBoolean("share", false)) {
                bar.addView(chrome.makeToolbarButton("\u2934", iconColor, RevealOrNavigateAction(chrome, 4)))
            }
            bar.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, chrome.dp(56))
            bar
        }
        if (navBar != null) root.addView(navBar)

        adTop = FrameLayout(this).apply { visibility = View.GONE }
        root.addView(adTop, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        // Close bar shown over in-app external pages: lock, page address, close button.
        val externalLinks = config.json.optString("externalLinks", "browser")
        // The close bar exists only when external links open in the app and externalCloseButton is
        // not false; it starts hidden.
        if (externalLinks == "inapp" && config.json.optBoolean("externalCloseButton", true)) {
            val bar = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                visibility = View.GONE
                setPadding(toPx(16), 0, toPx(4), 0)
            }
            val lock = TextView(bar.context).apply {
                text = "\ud83d\udd12"
                textSize = 12f
                setPadding(0, 0, toPx(8), 0)
            }
            val address = TextView(bar.context).apply {
                textSize = 14f
                maxLines = 1
                // Long addresses are cut in the middle so both the host and the end of the path
                // stay visible.
                ellipsize = TextUtils.TruncateAt.MIDDLE
            }
            val close = TextView(bar.context).apply {
                text = "\u2715"
                textSize = 20f
                gravity = Gravity.CENTER
                includeFontPadding = false
                contentDescription = "Close"
                isClickable = true
                isFocusable = true
                val value = TypedValue()
                // The borderless ripple is used only when the theme resolves the attribute;
                // otherwise the button has no background.
                if (context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, value, true)) {
                    setBackgroundResource(value.resourceId)
                }
                setOnClickListener(ShellClickAction(0, this@MainActivity))
            }
            bar.addView(lock, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            bar.addView(address, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            bar.addView(close, LinearLayout.LayoutParams(toPx(44), toPx(44)))
            urlText = address
            closeButtonView = close
            // The lock icon is tagged so the URL-bar theming can find it.
            lock.tag = "lock"
            applyUrlBarTheme()
            closeButton = bar
            applyUrlBarTheme()  // the theming reads closeButton, so it runs once that is set
            root.addView(closeButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, toPx(44)))
        }

        // Weight 1 with zero height lets the content area take all height the other rows leave.
        root.addView(content, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        adBottom = FrameLayout(this).apply { visibility = View.GONE }
        root.addView(adBottom, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        // The tab bar sits below the bottom ad frame and above the bottom spacer.
        val tabsBar = buildTabsBar()
        if (tabsBar != null) root.addView(tabsBar)

        root.addView(bottomBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0))
        setContentView(root)

        run {
            // The drawer goes on the decor view rather than root, so it covers the whole window,
            // bars included.
            val decor = window.decorView as ViewGroup
            val accentColor = chrome.accentColor
            val drawerCfg = chrome.drawerConfig
            val hasMenu = drawerCfg.optBoolean("enabled", false) && (drawerCfg.optJSONArray("items")?.length() ?: 0) > 0
            if (hasMenu) {
                // Scrim over the whole window; tapping it closes the drawer.
                val scrim = FrameLayout(this).apply {
                    // A black scrim at alpha 110 out of 255.
                    setBackgroundColor(Color.argb(110, 0, 0, 0))
                    visibility = View.GONE
                    isClickable = true
                    setOnClickListener(ShellClickAction(2, chrome))
                }
                val drawerBg = chrome.surfaceColor(NavigationChrome.parseColorOr(drawerCfg.optString("background"), Color.WHITE))
                // Menu text contrasts with the drawer background.
                val drawerTextColor = if (NavigationChrome.isLightColor(drawerBg)) Color.parseColor("#111827") else Color.WHITE
                val panel = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    setBackgroundColor(drawerBg)
                    elevation = chrome.dp(16).toFloat()
                    // The panel is clickable so taps inside it are not passed to the scrim, which
                    // would close the drawer.
                    isClickable = true
                    val headerView = LinearLayout(this@MainActivity).apply {
                        orientation = LinearLayout.VERTICAL
                        // The header color defaults to the chrome accent when headerColor is
                        // missing or unparseable.
                        setBackgroundColor(NavigationChrome.parseColorOr(drawerCfg.optString("headerColor"), accentColor))
                        setPadding(chrome.dp(20), chrome.dp(48), chrome.dp(20), chrome.dp(20))
                    }
                    // Header text contrasts with the header color.
                    val headerTextColor = if (NavigationChrome.isLightColor(NavigationChrome.parseColorOr(drawerCfg.optString("headerColor"), accentColor))) Color.parseColor("#111827") else Color.WHITE
                    headerView.addView(TextView(this@MainActivity).apply {
                        val titleText = drawerCfg.optString("title")
                        this.text = if (titleText.isBlank()) this@MainActivity.getAppLabel() else titleText
                        setTextColor(headerTextColor)
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f); typeface = Typeface.DEFAULT_BOLD
                    })
                    // A blank subtitle adds no second line.
                    val sub = drawerCfg.optString("subtitle").let { if (it.isBlank()) null else it }
                    if (sub != null) headerView.addView(TextView(this@MainActivity).apply {
                        this.text = sub; setTextColor(headerTextColor); alpha = 0.85f
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    })
                    addView(headerView)
                    val listHolder = LinearLayout(this@MainActivity).apply {
                        orientation = LinearLayout.VERTICAL; setPadding(0, chrome.dp(8), 0, chrome.dp(8))
                    }
                    val items = drawerCfg.optJSONArray("items") ?: JSONArray()
                    for (i in 0 until items.length()) {
                        val item = items.optJSONObject(i) ?: continue
                        listHolder.addView(LinearLayout(this@MainActivity).apply {
                            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                            setPadding(chrome.dp(20), chrome.dp(14), chrome.dp(20), chrome.dp(14))
                            background = NavigationChrome.rippleBackground(false)
                            isClickable = true
                            // Each row hands its whole item object to the click handler, unlike
                            // tabs, which pass only the URL.
                            setOnClickListener(ClickHandler(chrome, item, 1))
                            addView(TextView(this@MainActivity).apply {
                                this.text = NavigationChrome.iconFor(item.optString("icon")); setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                                minWidth = chrome.dp(36)
                                // Icons are registered with menuItems too, so
                                // onConfigurationChanged recolors them with the labels.
                                setTextColor(drawerTextColor); chrome.menuItems.add(this)  // letter icons contrast like the labels
                            })
                            addView(TextView(this@MainActivity).apply {
                                this.text = item.optString("label"); setTextColor(drawerTextColor)
                                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                            }.also { chrome.menuItems.add(it) })
                        })
                    }
                    addView(ScrollView(this@MainActivity).apply { addView(listHolder) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
                }
                // At most 300dp and 82% of the screen width.
                val targetWidth = minOf(chrome.dp(300), (resources.displayMetrics.widthPixels * 0.82).toInt())
                scrim.addView(panel, FrameLayout.LayoutParams(targetWidth, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START))
                decor.addView(scrim, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                chrome.drawerScrim = scrim
                chrome.drawerPanel = panel
            }
        }
        // The splash shows only when a splash object is configured.
        if (config.json.optJSONObject("splash") != null) showSplash()

        // Lays content out behind the system bars; API 30 and up uses the window call, older
        // versions use layout flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowApiHelper.disableFitsSystemWindows(window)
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }
        // Draw into the display cutout unless cutout:false.
        if (Build.VERSION.SDK_INT >= 28) {
            val attributes = window.attributes
            // The cutout mode is set only on API 28 and up, and the attributes must be assigned
            // back for it to take effect.
            val cutoutMode = if (config.json.optBoolean("cutout",
                    true
                )) WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES else WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER
            CutoutCompat.setCutoutMode(attributes, cutoutMode)
            window.attributes = attributes
        }
        if (Build.VERSION.SDK_INT >= 29) {
            // From API 29 the system's contrast scrims behind the bars are turned off.
            ContrastApiHelper.disableStatusBarContrast(window)
            ContrastApiHelper.disableNavBarContrast(window)
        }
        // Window insets reach the layout through this handler on root.
        root.setOnApplyWindowInsetsListener(WindowInsetsHandler(this))
        applyStatusBarIcons()

        webView.settings.apply {
            // JavaScript, DOM storage, autoplay, overview mode, wide viewport and geolocation all
            // default on unless webOptions turns them off.
            javaScriptEnabled = config.webOptions.optBoolean("javaScript", true)
            domStorageEnabled = config.webOptions.optBoolean("domStorage", true)
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = !config.webOptions.optBoolean("autoplay", true)
            javaScriptCanOpenWindowsAutomatically = true; setSupportMultipleWindows(true)
            loadWithOverviewMode = config.webOptions.optBoolean("overviewMode", true)
            useWideViewPort = config.webOptions.optBoolean("wideViewport", true)
            allowFileAccess = false; allowContentAccess = true
            setGeolocationEnabled(config.webOptions.optBoolean("geolocation", true))
            // Only "always" and "never" are special; any other value uses compatibility mode.
            config.webOptions.optString("mixedContent", "compat").let { mixedContentMode = if (it == "always") WebSettings.MIXED_CONTENT_ALWAYS_ALLOW else if (it == "never") WebSettings.MIXED_CONTENT_NEVER_ALLOW else WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE }
            // textZoom is a percentage; 100 keeps page text at its normal size.
            textZoom = config.json.optInt("textZoom", 100)
            setSupportZoom(config.json.optBoolean("zoom", false))
            builtInZoomControls = config.json.optBoolean("zoom", false)
            displayZoomControls = false
            // Unknown cache values fall back to the default network policy.
            cacheMode = when (config.json.optString("cache",
                "default"
            )) { "cache_first" -> WebSettings.LOAD_CACHE_ELSE_NETWORK; "no_cache" -> WebSettings.LOAD_NO_CACHE; "cache_only" -> WebSettings.LOAD_CACHE_ONLY; else -> WebSettings.LOAD_DEFAULT }
            // A custom user agent wins; otherwise desktopMode turns the stock WebView UA into a desktop Linux one.
            val uaOverride = sanitizeText(config.json.optString("userAgent", ""))
            if (!uaOverride.isBlank()) {
                userAgentString = uaOverride
            } else if (config.json.optBoolean("desktopMode", false)) {
                // Example: "(Linux; Android 14; K; wv) ... Mobile Safari" loses "; wv" and "
                // Mobile", then the Linux/Android group becomes "(X11; Linux x86_64)".
                userAgentString = userAgentString.replace("; wv", "").replace(" Mobile", "").replace(Regex("\\(Linux; Android [^)]*\\)"), "(X11; Linux x86_64)")
            }
            // The suffix is appended after the override or desktop change, separated by one space,
            // so it applies in every case.
            if (!sanitizeText(config.json.optString("userAgentSuffix", "")).isBlank()) {
                userAgentString = userAgentString + " " + sanitizeText(config.json.optString("userAgentSuffix", ""))
            }
            this@MainActivity.userAgent = userAgentString
        }
        // Runs after settings are set so the dark-mode flags land on the final settings object.
        applyDarkMode()
        if (config.json.optBoolean("hideScrollbars", false)) { webView.isVerticalScrollBarEnabled = false; webView.isHorizontalScrollBarEnabled = false }
        // Cookies are always accepted; third-party cookies follow config, defaulting to on.
        CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(webView, config.json.optBoolean("thirdPartyCookies", true))
        bridge = WebBridge(this)
        deviceBridge = DeviceBridge(this)
        ads = Slot()
        billing = Slot()
        monetize = RulesBridge(this, config.json.optJSONObject("monetize") ?: JSONObject())
        // No JavaScript interface is added unless the JS bridge is enabled; the monetize interface
        // also needs monetize.enabled.
        if (config.jsBridgeEnabled) {
            if (monetize.enabled) webView.addJavascriptInterface(monetize, "AndroidAppMonetize")
        }
        if (config.jsBridgeEnabled) {
            webView.addJavascriptInterface(bridge, "AndroidApp")
            webView.addJavascriptInterface(deviceBridge, "AndroidAppExt")
        }
        if (config.jsBridgeEnabled) {
            webView.addJavascriptInterface(NativeStorageBridge(this), "AndroidAppCap")
        }
        // Document-start scripts for every origin, where the WebView supports them.
        requestInterceptor.bridgeScriptAtDocumentStart = if (config.jsBridgeEnabled) {
            runCatching {
                if (isFeatureSupported("DOCUMENT_START_SCRIPT")) {
                    WebViewCompat.addDocumentStartJavaScript(webView, requestInterceptor.injectedScript.value, setOf("*")); true
                } else false
            }.getOrDefault(false)
        } else false
        requestInterceptor.userScriptAtDocumentStart = if (requestInterceptor.userScript.value != null) {
            runCatching {
                if (isFeatureSupported("DOCUMENT_START_SCRIPT")) {
                    WebViewCompat.addDocumentStartJavaScript(webView, requestInterceptor.userScript.value!!, setOf("*")); true
                } else false
            }.getOrDefault(false)
        } else false
        requestInterceptor.configScriptAtDocumentStart = if (requestInterceptor.configScript.value != null) {
            runCatching {
                if (isFeatureSupported("DOCUMENT_START_SCRIPT")) {
                    WebViewCompat.addDocumentStartJavaScript(webView, requestInterceptor.configScript.value!!, setOf("*")); true
                } else false
            }.getOrDefault(false)
        } else false
        // A long-click listener that returns true consumes the press, so no context menu or
        // selection appears.
        if (config.json.optBoolean("disableLongPress", false)) {
            webView.isLongClickable = false
            webView.setOnLongClickListener { true }
            webView.isHapticFeedbackEnabled = false
        }
        webView.webViewClient = ShellWebViewClient(this, 1)
        chromeClient = ShellChromeClient(this)
        webView.webChromeClient = chromeClient
        webView.setDownloadListener(DownloadHandler(this))
        // The service worker client is set process-wide, not just for this WebView.
        ServiceWorkerController.getInstance().setServiceWorkerClient(ServiceWorkerInterceptor(this))
        // Shared touch state for pull-to-refresh.
        val touchStart = FloatRef()
        val touchLast = FloatRef()
        val dragging = BooleanRef()
        webView.setOnTouchListener(PullToRefreshTouchListener(touchStart, touchLast, dragging, this, toPx(110)))
        statusUnderCutout = config.json.optBoolean("statusUnderCutout", false)
        val fullscreen = config.json.optBoolean("fullscreen", false)
        val hideStatusBar = config.json.optBoolean("hideStatusBar", false)
        // fullscreen wins over hideStatusBar; with neither set, all bars stay visible.
        fullscreenMode = if (fullscreen) FullscreenMode.ALL else if (hideStatusBar) FullscreenMode.STATUS else FullscreenMode.NONE
        applyImmersiveMode()
        // Notifications are set up unless explicitly disabled.
        if (config.notifications.optBoolean("enabled", true)) {
            initNotifications()
        }
        monetize.start()

        registerBackCallback()
        startBackgroundWork()
        window.decorView.post(MainTask(this, 2))
        // Restored before the first load so the failed-page state survives recreation.
        failedUrl = savedInstanceState?.getString("fhta_failedUrl")

        // After repeated hangs, show the error page (or the start page) instead of reloading the same URL.
        if (crashCount >= 2) {
            val underlyingUrl = recoveryUrl ?: startUrl()
            // The counters are reset before loading so the next creation starts fresh.
            crashCount = 0; recoveryUrl = null
            // With the offline page off, recovery goes to the start page rather than the URL that
            // hung.
            if (config.json.optBoolean("offlinePage", true)) {
                showErrorPage(underlyingUrl, "The page stopped responding", NetErrorKind.SERVER)
            } else {
                webView.loadUrl(startUrl())
            }
        } else {
        val pendingUrl = savedInstanceState?.getString("fhta_url")
        // A saved URL is reloaded unless it is blank or is the internal error page.
        if (pendingUrl != null && !(pendingUrl.isBlank() || pendingUrl == "https://appassets.androidplatform.net/__fhta/error")) {
            webView.loadUrl(savedInstanceState!!.getString("fhta_url")!!)
        } else {
            // A deep link in the launch intent takes priority over the start page.
            val targetUrl = resolveDeepLink(intent)
                ?: startUrl()
            // Maintenance / force-update page — shown before the local site.
            val block = buildMaintenancePage()
            // The block page replaces whichever target was chosen; its base URL is on the
            // appassets origin.
            if (block != null) {
                blockPageShown = true
                webView.loadDataWithBaseURL("https://appassets.androidplatform.net/__fhta_block", block, "text/html", "utf-8", null)
            } else if (config.json.optBoolean("offlinePage", true) && !targetUrl.startsWith("https://appassets.androidplatform.net") && !isNetworkAvailable()) {
                showOfflinePage(targetUrl)
            } else {
                webView.loadUrl(targetUrl)
            }
        }
        }
        // The update check runs after the first load in every branch.
        RollupManager.maybeCheckUpdate(this, config.updateConfig, 4)
    }

    override fun onDestroy() {
        // Runs first so queued runnables cannot touch views destroyed below.
        mainHandler.removeCallbacksAndMessages(null)
        timerHandler.removeCallbacksAndMessages(null)
        splash?.removeCallbacks(splashRunnable)
        // The bridges only exist when a WebView was created.
        if (!noWebView) {
            try {
                bridge.tts?.shutdown()
                bridge.tts = null
            } catch (_: Throwable) {}
            try { deviceBridge.destroy() } catch (_: Throwable) {}
            if (!webViewReleased) {
                (webView.parent as? ViewGroup)?.removeView(webView)
                try { webView.destroy() } catch (_: Throwable) {}
                webViewReleased = true
            }
        }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without a live WebView the intent is ignored.
        if (noWebView || webViewReleased) return
        // Intents without a resolvable deep link change nothing.
        val url = resolveDeepLink(intent) ?: return
        postEvent("fhta:deeplink", JSONObject().put("url", lastDeeplinkUrl))
        webView.loadUrl(url)
    }

    override fun onPause() {
        resumed = false
        if (noWebView) { super.onPause(); return }
        postEvent("fhta:pause", JSONObject())
        // The pause time is recorded only once monetize exists.
        if (::monetize.isInitialized) monetize.lastPausedAt = SystemClock.elapsedRealtime()
        // Sensors stop while paused; onResume registers them again.
        sensors.sensorManager.unregisterListener(sensors)

        if (!webViewReleased) webView.onPause()
        // Flushes cookies to storage; any failure is ignored.
        runCatching { CookieManager.getInstance().flush() }
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Codes not registered by this activity are ignored.
        val deferred = permissionRequests.remove(requestCode) ?: return
        val acceptAny = permissionFlags.remove(requestCode) ?: false
        // Persist the set of permissions already asked for.
        runCatching {
            // The asked set is saved on every result, even if the callback below throws.
            getSharedPreferences("fhta_perm", Context.MODE_PRIVATE).edit()
                .putStringSet("asked", HashSet(permissionsAsked)).apply()
        }
        // Example: results [GRANTED, DENIED] give true when one grant is enough and false
        // otherwise. An empty result array, from an interrupted request, gives false either way.
        val granted = if (acceptAny) {
            grantResults.any { it == PackageManager.PERMISSION_GRANTED }
        } else {
            grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        }
        deferred(granted)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        if (noWebView) return
        // A pending recreate skips the rest of resume, since the activity is about to be rebuilt.
        if (pendingRecreate) { pendingRecreate = false; recreate(); return }

        if (!webViewReleased) webView.onResume()
        // toSet means a sensor tracked under several keys is registered only once.
        for (sensor in sensors.trackedSensors.values.toSet()) {
            sensors.sensorManager.registerListener(sensors, sensor, SensorManager.SENSOR_DELAY_GAME)
        }
        if (sensors.resumeActive) sensors.setActive(true)
        // Refresh remote rules and show the block page if one now applies.
        if (!noWebView && !webViewReleased && config.updateConfig != null) {
            RollupManager.maybeCheckUpdate(this, config.updateConfig, 12)
            // A block page that now applies is loaded once; blockPageShown stops it being loaded
            // again on later resumes.
            if (!blockPageShown) buildMaintenancePage()?.let { block ->
                blockPageShown = true
                webView.loadDataWithBaseURL("https://appassets.androidplatform.net/__fhta_block", block, "text/html", "utf-8", null)
            }
        }
        postEvent("fhta:resume", JSONObject())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (noWebView) return
        // URLs of 8000 characters or more are not saved; the failed URL is saved on its own line
        // below either way.
        val url = (if (showingFailedPage) failedUrl else currentUrl)?.takeIf { it.length < 8000 }
        if (url != null) outState.putString("fhta_url", url)
        outState.putString("fhta_failedUrl", failedUrl)
    }

    /**
     * Resumes a camera preview or location watch paused in [onStop] and listens
     * for network changes.
     */
    override fun onStart() {
        super.onStart()
        if (noWebView) return
        if (::deviceBridge.isInitialized) {
            val activity = deviceBridge.activity
            // The camera preview resumes only when the permission is both declared in the manifest
            // and granted.
            if (deviceBridge.previewPending && activity.hasPermission(Manifest.permission.CAMERA) && activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                deviceBridge.previewPending = false
                deviceBridge.openCameraPreview("resume", deviceBridge.previewFrontFacing)
            }
            val resumeLocation = deviceBridge.pendingRequest
            // A location watch resumes only if no listener is active, reusing the saved id,
            // interval and distance.
            if (resumeLocation != null && deviceBridge.locationListener == null) {
                deviceBridge.runOnMain(LocationUpdateRequest(deviceBridge, resumeLocation.id, resumeLocation.minTimeMillis, resumeLocation.minDistanceMetres, true, 0))
            }
        }
        // A network callback is registered only when the network-state permission is declared; a
        // failed registration leaves networkCallback null.
        if (hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val cb = NetworkStateCallback(this, cm)
            try { cm.registerDefaultNetworkCallback(cb); networkCallback = cb } catch (_: Throwable) {}
        }
    }

    /** Interrupts pending native requests, camera, recording and location work while in the background. */
    override fun onStop() {
        if (::deviceBridge.isInitialized) {
            // Audio work is interrupted first, and a pending native request is answered with an
            // interrupted error rather than left waiting.
            deviceBridge.audioSession().interrupt("interrupted")
            if (deviceBridge.pendingRequest().callback != null) {
                deviceBridge.pendingRequest().resolve(JSONObject().put("ok", false).put("error", "interrupted"))
            }
            deviceBridge.scanner?.cancel()
            if (deviceBridge.previewView != null) {
                // previewPending is set before closing so onStart reopens the preview, and the
                // page is told it will resume.
                deviceBridge.previewPending = true
                deviceBridge.closeCameraPreview(true)
                deviceBridge.activity.postEvent("fhta:cameraPreview", JSONObject().put("ok", false).put("error", "interrupted").put("closed", true).put("willResume", true))
            }
            deviceBridge.recordingCallId?.let { deviceBridge.stopRecording(it) }
            // The location watch is removed but its request is kept, and the page gets a paused
            // status.
            deviceBridge.pendingRequest?.let { loc ->
                deviceBridge.removeLocationListener(true)
                deviceBridge.sendEvent("locationUpdate", loc.id, JSONObject().put("ok", true).put("status", "paused"))
            }
        }
        val registeredNetworkCallback = networkCallback
        if (registeredNetworkCallback != null) {
            try { (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(registeredNetworkCallback) } catch (_: Throwable) {}
        }
        // Cleared even if unregistering failed, so onStart registers a fresh callback.
        networkCallback = null
        super.onStop()
    }

    /** Re-applies full-screen when focus returns. */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && !noWebView && ::root.isInitialized && currentFullscreenMode() != FullscreenMode.NONE) {
            applyImmersiveMode()
        }
    }

    /** Full-screen mode in effect: a full-screen video always hides all bars. */
    fun currentFullscreenMode(): FullscreenMode = if (customView != null) FullscreenMode.ALL else fullscreenMode

    /** Back handling: native overlays first, then the page's own handler, then history, then exit. */
    fun handleBack() {
        // Without a WebView, back goes straight to the exit logic.
        if (noWebView) { handleExit(); return }
        // Each step below consumes the back press and returns, so one press closes at most one
        // thing.
        if (deviceBridge.pendingRequest().callback != null) {
            deviceBridge.pendingRequest().resolve(JSONObject().put("ok", false).put("error", "cancelled"))
            return
        }
        val scanner = deviceBridge.scanner
        if (scanner != null) {
            scanner.cancel()
            return
        }
        // A preview drawn in the app layout is not closed by back.
        if (deviceBridge.previewView != null && !deviceBridge.usingAppLayout) {
            deviceBridge.closeCameraPreview(false)
            deviceBridge.previewPending = false
            deviceBridge.activity.postEvent("fhta:cameraPreview", JSONObject().put("ok", false).put("error", "closed_by_back").put("closed", true))
            return
        }
        if (customView != null) {
            chromeClient.onHideCustomView()
            return
        }
        val scrim = chrome.drawerScrim
        if (scrim != null && scrim.visibility == View.VISIBLE) {
            chrome.hideDrawer()
            return
        }
        // With the page handling back, history is not touched.
        if (backIntercepted) {
            postEvent("fhta:back", JSONObject())
            return
        }
        if (showingFailedPage) {
            // On a failed page, history is walked back past failedUrl; exit applies when no entry
            // is left.
            if (!goBackSkipping(failedUrl)) handleExit()
        } else {
            // historyBack:false or an empty history goes straight to the exit logic.
            if (!config.json.optBoolean("historyBack", true) || !webView.canGoBack()) {
                handleExit()
                return
            }
            if (!goBackSkipping(null)) handleExit()
        }
    }

    /**
     * Checks only that the manifest declares the permission, not whether it is granted.
     */
    fun hasPermission(permission: String): Boolean = declaredPermissions.contains(permission)

    /**
     * Reads the resolved configuration, so it reflects any forced theme applied in
     * attachBaseContext.
     */
    fun isDarkTheme(): Boolean =
        (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    fun registerBackCallback() {
        // The platform back callback exists only from API 33; older versions use onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            BackCallbackRegistrar.register(onBackInvokedDispatcher, BackInvokedListener(this))
        }
    }

    fun askPermissions(perms: Array<String>, acceptAny: Boolean, callback: (Boolean) -> Any?) {
        // The request is posted to the UI thread so the page bridge can call it from any thread.
        runOnUiThread(PermissionRequestTask(perms, callback, this, acceptAny))
    }

    /** Page background: the dark-mode color when the device is dark and one is set, else backgroundColor. */
    fun backgroundColor(): Int {
        // The dark color is used only when one is configured and the theme resolves to night.
        config.darkBackgroundColor?.takeIf { isDarkTheme() }?.let { return it }

        // Otherwise the configured backgroundColor, defaulting to opaque white.
        return config.color("backgroundColor", 0xFFFFFFFF.toInt())
    }

    /** Orientation the page asked for (ActivityInfo constants, -1 = unspecified). */
    var requestedOrientationByWeb: Int = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        set(value) { field = value; requestedOrientation = value }

    /** Set when the page hides only the status bar. */
    var showStatusBar = false

    /** The app's own origin, the base of relative URLs. */
    val baseUrl: String get() = resolveUrl("/")!!

    /**
     * Returns null for a MIME type the platform table does not know; example: "image/png" gives
     * "png".
     */
    fun extForMime(mime: String): String? = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)

    /** Bar mode from the page: none/false/0, status, or true/1/all. */
    fun applyBarMode(mode: String?) { StringActionTask(3, bridge, mode ?: "").invoke() }

    /**
     * Shortcut JSON is handed to the bridge task as it is.
     */
    fun updateShortcuts(json: String) { StringActionTask(11, bridge, json).invoke() }

    /** Picks a phone contact; the result reaches the page as fhta:contact. */
    fun launchContactPicker(id: String) { StringActionTask(10, bridge, id).invoke() }

    /** Play Billing is a host service this build does not have (see Slot): nothing is purchased. */
    fun ensureBilling() {}

    /** Ads are a host service this build does not have (see Slot): the ad slots stay hidden. */
    fun refreshAds() {
        // Both ad frames are hidden on every call.
        adTop.visibility = View.GONE
        adBottom.visibility = View.GONE
    }
}
