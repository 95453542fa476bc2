package app.core

import android.graphics.Color
import org.json.JSONObject

/**
 * The app config read from fhta/config.json (see loadConfig). Sections and settings are read
 * from [json] each time, with the defaults the app uses when a key is absent.
 */
class AppConfig(@JvmField val json: JSONObject) {

    /** "light", "dark" or "auto" (follow the device). */
    val theme: String get() = json.optString("theme", "auto")

    /** Entry page under www/, relative. */
    val startPath: String get() = json.optString("startPath", "index.html")

    /** Content-update section that RollupManager reads, or null when updates are off. */
    val updateConfig: JSONObject? get() = json.optJSONObject("update")

    val webOptions: JSONObject get() = json.optJSONObject("webOptions") ?: JSONObject()

    val notifications: JSONObject get() = json.optJSONObject("notifications") ?: JSONObject()

    /** Whether the page gets the JavaScript bridge objects. */
    val jsBridgeEnabled: Boolean get() = json.optBoolean("jsBridge", true)

    /** The app's own URL scheme, blank when none. */
    val deepLinkScheme: String get() = json.optString("scheme", "")

    /** Page background in dark theme, null when unset. */
    val darkBackgroundColor: Int? get() = optionalColor("backgroundColorDark")

    fun splashOptions(): JSONObject = json.optJSONObject("splash") ?: JSONObject()

    fun accentColor(): Int = color("accentColor", Color.parseColor("#3B82F6"))

    /** Colour at [key], or [def] when it is unset or not a colour. */
    fun color(key: String, def: Int): Int = optionalColor(key) ?: def

    fun optionalColor(key: String): Int? {
        val value = json.optString(key).trim()
        if (value.isEmpty()) return null
        return try { Color.parseColor(value) } catch (_: IllegalArgumentException) { null }
    }
}
