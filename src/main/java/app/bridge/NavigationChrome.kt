/*
 * Builds and drives the in-app navigation chrome: toolbar title, bottom tab bar highlighting,
 * drawer dismissal and named actions, all read from a JSON config passed in at construction. The
 * views are created elsewhere and stored in the nullable fields, which every method checks before
 * use. applyState is the per-page entry point: it reads tabEntries, whose bar layouts must carry
 * their inactive colour as an Int tag and hold only TextView children. The companion holds
 * stateless helpers for colour parsing, brightness tests, icon lookup and ripple backgrounds.
 */
package app.bridge

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.shell.*
import com.garvora.shell.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

class NavigationChrome(@JvmField val activity: MainActivity, val config: JSONObject) {
  /**
   * Missing sections become empty JSON, so later opt* lookups fall back to their defaults instead
   * of failing.
   */
  val toolbarConfig = config.optJSONObject("toolbar") ?: JSONObject()
  val drawerConfig = config.optJSONObject("drawer") ?: JSONObject()
  val tabsConfig = config.optJSONArray("tabs") ?: JSONArray()
  /**
   * Each entry pairs a tab's unresolved URL with its bar layout; list order is the tab index used
   * by applyState.
   */
  val tabEntries = ArrayList<Pair<String, LinearLayout>>()
  val menuItems = ArrayList<TextView>()
  /**
   * A missing or unparsable "accent" value falls back to the fixed hex colour.
   */
  val accentColor = parseColorOr(config.optString("accent"), Color.parseColor("#3B82F6"))

  var titleView: TextView? = null
  var backButton: TextView? = null
  @JvmField
  var drawerScrim: FrameLayout? = null
  @JvmField
  var drawerPanel: LinearLayout? = null
  var bottomBar: LinearLayout? = null

  fun hideDrawer() {
    // Returns silently if the drawer was never built.
    val scrim = drawerScrim ?: return
    val panel = drawerPanel ?: return
    // Slides the panel left by its own width over 200 ms while the scrim fades out at the same
    // time.
    panel.animate().translationX(-panel.width.toFloat()).setDuration(200).start()
    // The scrim is hidden only after the fade ends; setting it to GONE at once would cut the fade
    // short.
    scrim.animate().alpha(0f).setDuration(200)
      .withEndAction { scrim.visibility = View.GONE }.start()
  }

  /**
   * Truncates toward zero: with density 2.75, dp(48) gives 132 px.
   */
  fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

  /**
   * Returns a 48 dp square label with a circular ripple that runs the given action when tapped.
   */
  fun makeToolbarButton(label: String, color: Int, action: () -> Any?): TextView {
    return TextView(activity).apply {
      text = label
      setTextColor(color)
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
      gravity = Gravity.CENTER
      background = rippleBackground(true)
      isClickable = true
      setOnClickListener { action() }
      layoutParams = LinearLayout.LayoutParams(dp(48), dp(48))
    }
  }

  fun applyState(url: String?, title: String?, canGoBack: Boolean) {
    // The back button is shown only when the page can go back and removed from the layout elsewhere.
    backButton?.visibility = if (canGoBack) View.VISIBLE else View.GONE
    val configuredTitle = toolbarConfig.optString("title")
    // "pageTitle" defaults to true only when no fixed title is configured; titles that are blank
    // or start with "http" never replace the current text.
    if (toolbarConfig.optBoolean("pageTitle", configuredTitle.isBlank()) &&
      !title.isNullOrBlank() && !title.startsWith("http")
    ) {
      titleView?.text = title
    }

    if (url != null) {
      // The last tab whose resolved URL matches the current page (ignoring fragment and trailing slashes) is active
      var active = -1
      tabEntries.forEachIndexed { index, (tabUrl) ->
        if (tabUrl.isNotBlank()) {
          // Tab URLs are resolved on every call, so tabs configured as relative paths are matched
          // against the full page URL.
          val resolved = activity.resolveUrl(tabUrl)
          if (resolved != null &&
            url.substringBefore('#').trimEnd('/') == resolved.substringBefore('#').trimEnd('/')
          ) {
            active = index
          }
        }
      }
      tabEntries.forEachIndexed { index, (_, tabBar) ->
        val color = if (index == active) accentColor else tabBar.tag as Int
        for (i in 0 until tabBar.childCount) (tabBar.getChildAt(i) as TextView).setTextColor(color)
        (tabBar.getChildAt(0) as TextView).scaleX = if (index == active) 1.12f else 1f
        (tabBar.getChildAt(0) as TextView).scaleY = if (index == active) 1.12f else 1f
      }
    }
  }

  /**
   * A configured "tabsColor" wins. Otherwise a light bar gets the darker grey and a dark bar the
   * lighter grey, keeping contrast.
   */
  fun inactiveTabColor(barColor: Int): Int {
    val configured = config.optString("tabsColor")
    val autoTint = if (isLightColor(barColor)) "#6B7280" else "#9CA3AF"
    return parseColorOr(configured, Color.parseColor(autoTint))
  }

  // In dark theme a light bar colour is replaced by the background colour lightened by 8%
  fun surfaceColor(bar: Int): Int {
    if (!activity.isDarkTheme() || !isLightColor(bar)) return bar
    // Example: the default base (18,18,18) gives 18 + 237*8/100 = 36 per channel, so
    // rgb(36,36,36).
    val base = activity.config.darkBackgroundColor ?: Color.rgb(18, 18, 18)
    return Color.rgb(
      Color.red(base) + (255 - Color.red(base)) * 8 / 100,
      Color.green(base) + (255 - Color.green(base)) * 8 / 100,
      Color.blue(base) + (255 - Color.blue(base)) * 8 / 100
    )
  }

  fun handleAction(action: String) {
    // The "action:" prefix is optional, and unknown names do nothing.
    when (action.removePrefix("action:")) {
      "back" -> if (activity.webView.canGoBack()) activity.webView.goBack()
      "reload" -> activity.runUiRefresh()
      "share" -> {
        // URLs starting with the listed asset host or "data:" are left out of the shared text.
        val pageUrl = activity.webView.url?.takeIf {
          !it.startsWith("https://appassets.androidplatform.net") && !it.startsWith("data:")
        }
        // Null title or URL parts are dropped. If nothing remains, the app label is shared
        // instead.
        val body = listOf(activity.webView.title, pageUrl)
          .filterNotNull()
          .joinToString("\n")
          .ifBlank { activity.getAppLabel() }
        val intent = Intent.createChooser(
          Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, body),
          "Share"
        )
        activity.launchIntent(intent, "No app can handle this action")
      }
      "rate" -> activity.openExternalUrl("market://details?id=${activity.packageName}")
      "settings" -> activity.launchIntent(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}")),
        "No app can handle this action"
      )
      "restore" -> if (!activity.noWebView && !activity.webViewReleased && !activity.isDestroyed)
        activity.webView.evaluateJavascript("window.__fhtaMonetize&&window.__fhtaMonetize.restore()", null)
      "home" -> activity.loadStartUrl()
      "exit" -> activity.finishAndRemoveTask()
    }
  }

  companion object {
    fun parseColorOr(value: String, fallback: Int): Int {
      try {
        // Surrounding whitespace is trimmed before parsing. Blank or unparsable input returns the
        // fallback.
        if (value.isNotBlank()) return Color.parseColor(value.trim())
      } catch (e: IllegalArgumentException) {
      }
      return fallback
    }

    // Perceived brightness of the colour
    fun isLightColor(color: Int): Boolean =
      (Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114) > 160

    /**
     * Several names share one emoji, so config authors can use common icon-set names.
     */
    val iconMap = mapOf(
      "home" to "🏠", "house" to "🏠",
      "star" to "⭐", "favorite" to "❤️", "heart" to "❤️",
      "settings" to "⚙️", "cog" to "⚙️", "gear" to "⚙️",
      "search" to "🔍", "user" to "👤", "person" to "👤",
      "account" to "👤", "profile" to "👤",
      "info" to "ℹ️", "help" to "❓", "mail" to "✉️", "email" to "✉️",
      "envelope" to "✉️", "phone" to "📞", "call" to "📞",
      "chat" to "💬", "message" to "💬", "comment" to "💬",
      "cart" to "🛒", "shopping_cart" to "🛒", "shop" to "🛍️",
      "store" to "🏪", "bag" to "🛍️", "share" to "📤",
      "bell" to "🔔", "notifications" to "🔔",
      "calendar" to "📅", "event" to "📅",
      "map" to "🗺️", "location" to "📍", "place" to "📍",
      "camera" to "📷", "photo" to "🖼️", "image" to "🖼️",
      "video" to "🎬", "music" to "🎵", "play" to "▶️",
      "list" to "📋", "menu" to "☰", "news" to "📰",
      "book" to "📖", "bookmark" to "🔖",
      "file" to "📄", "folder" to "📁", "download" to "⬇️",
      "upload" to "⬆️", "lock" to "🔒", "key" to "🔑",
      "gift" to "🎁", "trophy" to "🏆", "chart" to "📊",
      "stats" to "📊", "dashboard" to "📊",
      "wallet" to "👛", "money" to "💰", "payment" to "💳",
      "card" to "💳", "back" to "←", "arrow_back" to "←",
      "refresh" to "⟳", "reload" to "⟳",
      "close" to "✕", "add" to "➕", "plus" to "➕",
      "edit" to "✏️", "delete" to "🗑️", "trash" to "🗑️",
      "globe" to "🌐", "web" to "🌐", "link" to "🔗",
      "about" to "ℹ️", "contact" to "📇",
      "exit" to "🚪", "logout" to "🚪"
    )

    // Non-ASCII input is used as-is; otherwise the name (with fa-/mdi-/ic_ prefix removed) is mapped to an emoji,
    // falling back to the upper-cased first letter for longer names
    fun iconFor(spec: String): String {
      val trimmed = spec.trim()
      if (trimmed.isEmpty()) return "•"
      // Any character above code 127 means the spec is already a glyph.
      if (trimmed.any { it.code > 127 }) return trimmed
      // Each prefix is removed at most once, in this order. Example: "fa-shopping-cart" becomes
      // "shopping_cart", which is in the map.
      val key = trimmed.lowercase(Locale.ROOT)
        .removePrefix("fa-").removePrefix("mdi-").removePrefix("ic_").replace('-', '_')
      // Unmapped names longer than two characters collapse to a capital initial ("Docs" becomes
      // "D"); shorter ones stay unchanged.
      return iconMap[key] ?: if (trimmed.length > 2) trimmed[0].toString().uppercase(Locale.ROOT) else trimmed
    }

    fun rippleBackground(circular: Boolean): RippleDrawable {
      val shape = GradientDrawable()
      // The mask limits the ripple's area, so an oval mask keeps the ripple circular; only the
      // mask's alpha matters, not its white colour.
      if (circular) shape.shape = GradientDrawable.OVAL
      shape.setColor(Color.WHITE)
      val content = GradientDrawable()
      // The transparent content layer leaves the view's look unchanged when it is not pressed.
      content.setColor(Color.TRANSPARENT)
      // The ripple is a translucent grey (alpha 40), so it shows on both light and dark bars.
      return RippleDrawable(ColorStateList.valueOf(Color.argb(40, 128, 128, 128)), content, shape)
    }
  }
}
