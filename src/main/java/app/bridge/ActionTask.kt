/*
 * Runs one argument-free bridge action chosen by kind. Most kinds act on the activity only when
 * its isTrustedPage() returns true, and then return Unit. Kinds 3 and 4 skip that check and return
 * objects instead: kind 3 returns the private "fhta_bridge" preferences and kind 4 a new
 * PrintHelper for the activity. The default branch prepares the page for printing and hands the
 * work to a print callback.
 */
package app.bridge

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.inputmethod.InputMethodManager
import org.json.JSONObject
import app.shell.*

/**
 * Bridge calls without arguments; [kind] selects the action. Kinds 3 and 4 create the
 * bridge's preferences and its print helper.
 */
class ActionTask(
    val holder: WebBridge,
    val kind: Int,
) : () -> Any {
    override fun invoke(): Any {
        // Only kind 3 uses this outer value; the other branches declare their own checked copy.
        val a = holder.activity
        when (kind) {
            0 -> {
                // Hides the soft keyboard using the WebView's window token.
                val a = holder.activity.takeIf { it.isTrustedPage() } ?: return Unit
                (a.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(a.webView.windowToken, 0)
            }
            1 -> {
                val a = holder.activity.takeIf { it.isTrustedPage() } ?: return Unit
                a.loadStartUrl()
            }
            2 -> {
                val a = holder.activity.takeIf { it.isTrustedPage() } ?: return Unit
                // Below API 31 there is no exact-alarm permission screen, so nothing happens.
                if (Build.VERSION.SDK_INT >= 31) a.launchIntent(Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", Uri.parse("package:" + a.packageName)), "No app can handle this action")
            }
            3 -> return a.getSharedPreferences("fhta_bridge", Context.MODE_PRIVATE)
            4 -> return PrintHelper(holder.activity)
            5 -> {
                val a = holder.activity.takeIf { it.isTrustedPage() } ?: return Unit
                val intent = Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + a.packageName))
                // Prefers a store app through the market URI and falls back to the web listing
                // when no activity resolves that intent.
                if (intent.resolveActivity(a.packageManager) != null) a.launchIntent(intent, "No app can handle this action") else a.openExternalUrl("https://play.google.com/store/apps/details?id=" + a.packageName)
            }
            6 -> { val a = holder.activity.takeIf { it.isTrustedPage() } ?: return Unit
                a.moveTaskToBack(true) }
            7 -> { val a = holder.activity.takeIf { it.isTrustedPage() } ?: return Unit
                // finishAndRemoveTask also drops the task from recents. By contrast, kind 6 keeps
                // the activity alive in the background.
                a.finishAndRemoveTask() }
            8 -> { val a = holder.activity.takeIf { it.isTrustedPage() } ?: return Unit
                // Passing true deletes the disk cache files as well as the memory cache.
                a.webView.clearCache(true) }
            9 -> { val a = holder.activity.takeIf { it.isTrustedPage() } ?: return Unit
                a.runUiRefresh() }
            10 -> { val a = holder.activity.takeIf { it.isTrustedPage() } ?: return Unit
                a.launchIntent(Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + a.packageName)), "No app can handle this action") }
            else -> {
                val a = holder.activity.takeIf { it.isTrustedPage() } ?: return Unit
                // Printing needs a fully loaded page. If progress is below 100 or there is no URL,
                // an fhta:error event with message page_not_loaded is sent instead.
                if (a.webView.progress < 100 || a.webView.url == null) { a.postEvent("fhta:error", JSONObject().put("action", "print").put("message", "page_not_loaded")); return Unit }
                val printer = holder.printer
                // This WebView both runs the style script and is handed to PrintCallback. The
                // script checks for its fixed style id first, so repeated prints add only one
                // style element.
                val view = a.webView
                // A title of "  " yields "Document", and a 120-character title is cut to its first
                // 80 characters.
                val jobName = (a.title?.toString()?.trim().orEmpty()).take(80).ifBlank { "Document" }
                // Keep background colors in the printout, then print from the callback
                view.evaluateJavascript(
                    "(function(d){if(d.getElementById('__fhtaPrintColors'))return;var s=d.createElement('style');s.id='__fhtaPrintColors';s.textContent='@media print{*{-webkit-print-color-adjust:exact !important;print-color-adjust:exact !important}}';(d.head||d.documentElement).appendChild(s);})(document)",
                    PrintCallback(printer, view, jobName)
                )
            }
        }
        return Unit
    }
}
