/*
 * Runs one bridge action, chosen by kind, that takes a single string argument. The task is invoked
 * as a function and always returns Unit. Every branch first reads holder.activity and continues
 * only when its isTrustedPage() returns true; otherwise the call does nothing. Depending on kind,
 * the string is used as text, a URL or URI part, a mode keyword, a JSON array of shortcuts, or a
 * token handed to a result callback. Any kind outside 0 to 15 falls through to setting the screen
 * orientation.
 */
package app.bridge

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.view.HapticFeedbackConstants
import android.widget.Toast
import com.garvora.shell.MainActivity
import org.json.JSONArray
import app.shell.*

/**
 * Bridge calls that carry one string argument; [kind] selects the action.
 */
class StringActionTask(
    val kind: Int,
    val holder: WebBridge,
    val value: String,
) : () -> Any {
    override fun invoke(): Any {
        // Kinds 0 and 12 differ only in toast length: kind 0 shows a short toast and kind 12 a
        // long one.
        when (kind) {
            0 -> {
                val a = holder.activity.takeIf { it.isTrustedPage() } ?: return Unit
                Toast.makeText(a, value, Toast.LENGTH_SHORT).show()
            }
            1 -> {
                val a = holder.activity.takeIf { it.isTrustedPage() } ?: return Unit
                // value is appended without encoding as the package id, so it must already be a
                // valid package id string.
                a.openExternalUrl("https://play.google.com/store/apps/details?id=$value")
            }
            2 -> {
                val a = holder.activity.takeIf { it.isTrustedPage() } ?: return Unit
                a.openExternalUrl(value)
            }
            3 -> {
                val a = holder.activity.takeIf { it.isTrustedPage() } ?: return Unit
                // Matching is trimmed and case-insensitive, so " TRUE " maps to ALL and an empty
                // string maps to NONE. Any other word gives null, which leaves the mode unchanged
                // and skips the system-bar update.
                val mode = when (value.trim().lowercase()) {
                    "", "false", "0", "none" -> FullscreenMode.NONE
                    "true", "1", "all" -> FullscreenMode.ALL
                    "status" -> FullscreenMode.STATUS
                    else -> null
                }
                if (mode != null) {
                    // STATUS also turns showStatusBar on. Both fields are set before
                    // applyImmersiveMode reads the activity. A later NONE or ALL leaves
                    // showStatusBar as it was.
                    if (mode == FullscreenMode.STATUS) a.showStatusBar = true
                    a.fullscreenMode = mode
                    a.applyImmersiveMode()
                }
            }
            4 -> {
                val a = holder.activity.takeIf { it.isTrustedPage() } ?: return Unit
                // CONFIRM and REJECT need API 30, so older devices get VIRTUAL_KEY and LONG_PRESS
                // instead. Unknown names also fall back to VIRTUAL_KEY.
                val hapticFeedbackConstant = when (value) {
                    "light", "tick" -> HapticFeedbackConstants.CLOCK_TICK
                    "long" -> HapticFeedbackConstants.LONG_PRESS
                    "confirm" -> if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.VIRTUAL_KEY
                    "reject" -> if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.REJECT else HapticFeedbackConstants.LONG_PRESS
                    else -> HapticFeedbackConstants.VIRTUAL_KEY
                }
                a.webView.performHapticFeedback(hapticFeedbackConstant)
            }
            5 -> {
                val a = holder.activity.takeIf { it.isTrustedPage() } ?: return Unit
                val settingsAction = when (value) {
                    "wifi" -> "android.settings.WIFI_SETTINGS"
                    "bluetooth" -> "android.settings.BLUETOOTH_SETTINGS"
                    "location" -> "android.settings.LOCATION_SOURCE_SETTINGS"
                    "notifications" -> if (Build.VERSION.SDK_INT >= 26) "android.settings.APP_NOTIFICATION_SETTINGS" else "android.settings.SETTINGS"
                    "display" -> "android.settings.DISPLAY_SETTINGS"
                    else -> "android.settings.SETTINGS"
                }
                // On API 26 and above the package extra is added for every settings screen, not
                // only notifications. The second argument is the message launchIntent uses when
                // nothing resolves the intent.
                a.launchIntent(Intent(settingsAction).apply { if (Build.VERSION.SDK_INT >= 26) putExtra("android.provider.extra.APP_PACKAGE", a.packageName) }, "No app can handle this action")
            }
            6 -> {
                val a = holder.activity.takeIf { it.isTrustedPage() } ?: return Unit
                a.title = value
                // titleView may be null; in that case only the activity title changes.
                a.chrome.titleView?.text = value
            }
            7 -> {
                val a = holder.activity.takeIf { it.isTrustedPage() } ?: return Unit
                // Uri.encode escapes spaces and symbols, so "555 0100" becomes "tel:555%200100".
                a.openExternalUrl("tel:" + Uri.encode(value))
            }
            8 -> {
                val a = holder.activity.takeIf { it.isTrustedPage() } ?: return Unit
                a.sensors.lockOrientation(value)
            }
            9 -> { val a = holder.activity.takeIf { it.isTrustedPage() } ?: return Unit
                // Passes value as the third argument of applyBarColors; kind 13 passes it as the
                // second argument instead.
                a.applyBarColors(null, value) }
            10 -> { val a = holder.activity.takeIf { it.isTrustedPage() } ?: return Unit
                // Opens the phone-number contact picker. value and holder go to the result
                // callback, not to this task.
                a.launchForResult(Intent("android.intent.action.PICK", ContactsContract.CommonDataKinds.Phone.CONTENT_URI), ResultCallback(value, holder)) }
            11 -> {
                val a = holder.activity.takeIf { it.isTrustedPage() } ?: return Unit
                // Launcher shortcuts need API 25, so older devices get neither a change nor an
                // error.
                if (Build.VERSION.SDK_INT < 25) return Unit
                val shortcutManager = a.getSystemService(ShortcutManager::class.java) ?: return Unit
                // Malformed JSON makes JSONArray throw, and a non-object element makes
                // getJSONObject throw; either way nothing is published.
                val entries = JSONArray(value)
                val shortcuts = ArrayList<ShortcutInfo>()
                // At most four launcher shortcuts are published
                for (index in 0 until minOf(entries.length(), 4)) {
                    // An array of six entries yields shortcuts for indexes 0 to 3, and the rest
                    // are ignored.
                    val entry = entries.getJSONObject(index)
                    ShortcutsHelper.warmUp()
                    // Missing fields fall back to defaults: the id becomes "s" plus the index, so
                    // the third entry gets "s2", and the label becomes "Shortcut". Every shortcut
                    // uses the app icon and opens MainActivity with the url as VIEW data.
                    shortcuts.add(ShortcutsHelper.createShortcutBuilder(a, entry.optString("id", "s$index")).setShortLabel(entry.optString("label", "Shortcut")).setIcon(Icon.createWithResource(a, a.applicationInfo.icon)).setIntent(Intent("android.intent.action.VIEW", Uri.parse(entry.optString("url")), a, MainActivity::class.java)).build())
                }
                // All built shortcuts are sent in one publish call after the loop.
                ShortcutsHelper.publishShortcuts(shortcutManager, shortcuts)
            }
            12 -> { val a = holder.activity.takeIf { it.isTrustedPage() } ?: return Unit
                Toast.makeText(a, value, Toast.LENGTH_LONG).show() }
            13 -> { val a = holder.activity.takeIf { it.isTrustedPage() } ?: return Unit
                a.applyBarColors(value, null) }
            // The clip label is the fixed string "text", and value is copied as plain text.
            14 -> { val a = holder.activity.takeIf { it.isTrustedPage() } ?: return Unit
                (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("text", value)) }
            15 -> { val a = holder.activity.takeIf { it.isTrustedPage() } ?: return Unit
                // value is URI-encoded into the q parameter of a geo URI whose coordinates are
                // 0,0.
                a.openExternalUrl("geo:0,0?q=" + Uri.encode(value)) }
            else -> {
                val a = holder.activity.takeIf { it.isTrustedPage() } ?: return Unit
                // value is passed unchanged to applyOrientation; kind 8 handles orientation through
                // the sensors helper instead.
                a.applyOrientation(value)
            }
        }
        return Unit
    }
}
