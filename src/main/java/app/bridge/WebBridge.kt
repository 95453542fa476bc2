/*
 * Exposes native Android features to a web page as a JavaScript bridge, gating calls on the
 * activity's isTrustedPage check. Calls that touch UI are queued through runOnMainThread, which
 * repeats that check when the block actually runs. Synchronous getters return plain values or JSON
 * strings. Long-running or user-driven actions report back later through activity.postEvent under
 * "fhta:" event names. Shared state is the lazily created TextToSpeech engine, a preferences file
 * for page values and "asked_" permission flags, and a second preferences file that mirrors
 * scheduled notifications. Page file access is confined to filesDir/web by resolveWebFile.
 */
package app.bridge

import android.Manifest
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.CancellationSignal
import android.os.Environment
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.print.PrintManager
import android.provider.CalendarContract
import android.provider.MediaStore
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.HapticFeedbackConstants
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import app.bridge.PageSensors.SensorHub
import app.shell.*
import com.garvora.shell.MainActivity
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

// JavaScript bridge exposed to the web page. @JavascriptInterface methods run on a
// WebView binder thread; UI work is posted to the main thread.
final class WebBridge(@JvmField val activity: MainActivity) {

  /**
   * Stays null until the first speak call creates it, so stopSpeaking does nothing before then.
   */
  var tts: TextToSpeech? = null
  /**
   * Holds the page's setPref values and also the "asked_<permission>" flags written by
   * requestPermission and read by permissionStatus, all in one key space.
   */
  private val prefs = lazy { activity.getSharedPreferences("fhta_prefs", Context.MODE_PRIVATE) }
  /**
   * Maps a notification id, stored as a string key, to a JSON description of the alarm;
   * listNotifications reads the same file by name rather than through this property.
   */
  private val alarmStore = lazy { activity.getSharedPreferences("fhta_alarms", Context.MODE_PRIVATE) }
  /**
   * Built on first access of .value; the ActionTask result is cast to PrintHelper, so a different
   * result type throws ClassCastException at that point.
   */
  @JvmField val printer = lazy { ActionTask(this, 4)() as PrintHelper }

  // Resolves a path inside filesDir/web and rejects anything that escapes it.
  private fun resolveWebFile(input: String): File {
    // mkdirs runs first so the base directory exists before its canonical path is compared.
    val base = File(activity.filesDir, "web")
    base.mkdirs()
    val f = File(base, input)
    val parent = base.canonicalPath
    val canon = f.canonicalPath
    // Comparing canonical paths with a trailing separator rejects traversal: "../x" canonicalises
    // to filesDir/x and throws. An empty string or "." resolves to the base itself, which also
    // fails, because the base path has no trailing separator.
    if (!canon.startsWith(parent + File.separator)) throw IllegalArgumentException("bad path")
    return f
  }

  // Posts [block] to the UI thread; it only runs while the page origin is allowed.
  private fun runOnMainThread(block: () -> Unit) {
    // The trust check runs on the UI thread when the block executes, not when the page calls. If
    // the origin changes in between, the block is dropped without any callback.
    activity.runOnUiThread { if (isTrustedPage(activity)) block() }
  }

  // Posts [task] to the UI thread like runOnMainThread; Java callers hand over Function0 tasks.
  fun runOnMain(task: () -> Any?) = runOnMainThread { task() }

  /**
   * Delegates to the activity; the bridge keeps no trust state of its own.
   */
  private fun isTrustedPage(a: MainActivity) = a.isTrustedPage()

  // Runs [block] on the UI thread and waits at most two seconds for it.
  private fun runOnMainThreadBlocking(block: () -> Unit) {
    // Running inline on the main thread is required, because waiting on the latch there would
    // block the very thread that has to run the posted block.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      block()
      return
    }
    val latch = CountDownLatch(1)
    activity.runOnUiThread {
      try {
        block()
      } finally {
        // Counting down in finally releases the waiting caller even if block throws.
        latch.countDown()
      }
    }
    // The await result is ignored. If the UI thread is busy longer than two seconds, the caller
    // continues with whatever default its captured variable held, typically false. Unlike
    // runOnMainThread, no trust check happens here, so callers check first.
    latch.await(2, TimeUnit.SECONDS)
  }

  private fun getVibrator(): Vibrator? {
    // From SDK 31 the default vibrator comes from VibratorManager; older levels use
    // VIBRATOR_SERVICE and get null if that service is absent.
    if (Build.VERSION.SDK_INT >= 31) {
      val vm = activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
      return vm.defaultVibrator
    }
    return activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
  }

  // State of a permission that is not requested at runtime on this SDK.
  private fun implicitPermissionGranted(name: String): Boolean {
    // The substring match catches both "notifications" and
    // "android.permission.POST_NOTIFICATIONS". Those report the system notification switch; any
    // other implicit name, such as activity recognition below SDK 29, counts as granted.
    if (name.lowercase().contains("notification")) {
      val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      return nm.areNotificationsEnabled()
    }
    return true
  }

  // ─── window ──────────────────────
  @JavascriptInterface
  fun reload() = runOnMainThread { activity.runUiRefresh() }
  @JavascriptInterface
  fun goHome() = runOnMainThread { activity.loadStartUrl() }
  @JavascriptInterface
  fun openAppSettings() = runOnMainThread {
    ActionTask(this, 10)()
  }
  @JavascriptInterface
  fun exitApp() = runOnMainThread { activity.finishAndRemoveTask() }
  @JavascriptInterface
  fun minimize() = runOnMainThread { activity.moveTaskToBack(true) }
  @JavascriptInterface
  fun clearCache() = runOnMainThread { activity.webView.clearCache(true) }
  @JavascriptInterface
  fun hideKeyboard() = runOnMainThread {
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
  }
  @JavascriptInterface
  fun rateApp() = runOnMainThread {
    ActionTask(this, 5)()
  }
  @JavascriptInterface
  fun openExactAlarmSettings() = runOnMainThread {
    ActionTask(this, 2)()
  }

  // ─── toast ───────────────────────
  @JavascriptInterface
  fun toast(message: String) = runOnMainThread {
    // Like the other posted actions, the message is shown only if the page is still trusted when
    // the UI block runs.
    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
  }
  @JavascriptInterface
  fun toastLong(message: String) = runOnMainThread {
    Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
  }

  // ─── print & copy ──────────────────────
  @JavascriptInterface
  fun printDocument(html: String, title: String) {
    runOnMainThread {
      NativeActionTask(this, html, title, 0)()
    }
  }

  @JavascriptInterface fun print() = runOnMainThread {
    ActionTask(this, 11)()
  }

  @JavascriptInterface
  fun setTitle(title: String) = runOnMainThread { StringActionTask(6, this, title)() }

  @JavascriptInterface
  fun copyToClipboard(text: String) = runOnMainThread {
    val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("fhta", text))
  }
  @JavascriptInterface
  fun readClipboard(): String = runCatching {
    // The trust check is done here because this method returns a value directly instead of
    // posting. Any exception from the clipboard service is mapped to "" by getOrDefault.
    if (!isTrustedPage(activity))
      return@runCatching ""
    val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Only the first clip item is read, coerced to text so that URI or intent items still yield a
    // string; an empty clip gives "".
    cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(activity)?.toString() ?: ""
    }.getOrDefault("")

  @JavascriptInterface
  fun setOrientation(value: String) = runOnMainThread {
    // Unknown values fall back to SCREEN_ORIENTATION_UNSPECIFIED, the same as "auto". The value is
    // stored on the activity and then applyImmersiveMode is invoked, as setFullscreen does after
    // changing fullscreenMode.
    activity.requestedOrientationByWeb = when (value) {
      "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
      "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
      "auto" -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
      else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
    activity.applyImmersiveMode()
  }

  @JavascriptInterface
  fun interceptBack(on: Boolean) { if (!isTrustedPage(activity)) return; activity.backIntercepted = on }
  @JavascriptInterface
  fun openStore(packageName: String) {
    runOnMainThread {
      runCatching {
        // startActivity throws if nothing handles the market scheme; onFailure then retries with
        // the web store page for the same package name.
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
      }.onFailure {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
      }
    }
  }

  // ─── external apps ──────────────────────
  @JavascriptInterface
  fun openExternal(url: String) = runOnMainThread {
    StringActionTask(2, this, url)()
  }
  @JavascriptInterface
  fun openMaps(query: String) = runOnMainThread {
    StringActionTask(15, this, query)()
  }
  @JavascriptInterface
  fun call(number: String) = runOnMainThread {
    StringActionTask(7, this, number)()
  }
  @JavascriptInterface
  fun sms(number: String, body: String) = runOnMainThread {
    NativeActionTask(this, number, body, 4)()
  }
  @JavascriptInterface
  fun email(to: String, subject: String, body: String) = runOnMainThread {
    runCatching {
      // The address is percent-encoded into the mailto URI, and a missing mail app is swallowed by
      // runCatching.
      activity.startActivity(
        Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(to)))
          .putExtra(Intent.EXTRA_SUBJECT, subject)
          .putExtra(Intent.EXTRA_TEXT, body)
      )
    }
  }
  @JavascriptInterface
  fun whatsapp(number: String, text: String) = runOnMainThread {
    NativeActionTask(this, number, text, 2)()
  }
  @JavascriptInterface
  fun share(text: String, title: String?) = runOnMainThread {
    val send = Intent(Intent.ACTION_SEND).apply {
      type = "text/plain"
      putExtra(Intent.EXTRA_TEXT, text)
    }
    NativeActionTask(this, text, title, 3)()
  }
  @JavascriptInterface
  fun addCalendarEvent(title: String, begin: Long, end: Long, location: String, description: String) = runOnMainThread {
    // Begin and end are passed through unchanged as Long values.
    CalendarInsertTask(this, title, begin, end, location, description)()
  }
  @JavascriptInterface
  fun openSystemSettings(which: String) = runOnMainThread {
    val action = when (which) {
      "wifi" -> Settings.ACTION_WIFI_SETTINGS
      "bluetooth" -> Settings.ACTION_BLUETOOTH_SETTINGS
      "location" -> Settings.ACTION_LOCATION_SOURCE_SETTINGS
      else -> Settings.ACTION_SETTINGS
    }
    // Only the raw string reaches the task.
    StringActionTask(5, this, which)()
  }
  @JavascriptInterface
  fun pickContact(id: String) = runOnMainThread { activity.launchContactPicker(id) }

  // ─── haptics ──────────────────────
  @JavascriptInterface
  fun vibrate(ms: Long) {
    // This runs on the calling thread, not posted, so it checks trust itself. VIBRATE is also
    // checked through activity.hasPermission; without it the call returns silently.
    if (!isTrustedPage(activity)) return
    if (!activity.hasPermission(Manifest.permission.VIBRATE)) return
    val v = getVibrator() ?: return
    // The duration is clamped to 1..10000 ms: 0 becomes 1 and 60000 becomes 10000. SDK 26 and
    // above use a one-shot effect at default amplitude.
    val clamped = ms.coerceIn(1, 10000)
    if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createOneShot(clamped, VibrationEffect.DEFAULT_AMPLITUDE))
    else @Suppress("DEPRECATION") v.vibrate(clamped)
  }
  @JavascriptInterface
  fun vibratePattern(patternJson: String): Boolean = vibratePatternRepeat(patternJson, -1)

  @JavascriptInterface
  fun vibratePatternRepeat(patternJson: String, repeat: Int): Boolean {
    if (!isTrustedPage(activity)) return false
    if (!activity.hasPermission(Manifest.permission.VIBRATE))
      return false
    val pattern = runCatching { JSONArray(patternJson) }.getOrNull()
      ?: return false
    // Patterns must have 1 to 64 entries. Each entry is clamped to 0..10000 ms, and non-numeric
    // entries become 0 through optLong.
    if (pattern.length() == 0 || pattern.length() > 64)
      return false
    val timings = LongArray(pattern.length())
    for (i in timings.indices) timings[i] = (pattern.optLong(i)).coerceIn(0, 10000)
    // A repeat index outside the array is turned into -1, so the pattern plays once. With
    // [0,200,100,200], repeat 1 loops from index 1, while repeat 5 plays once.
    val rep = if (repeat in 0 until timings.size) repeat else -1
    val v = getVibrator()
      ?: return false
    // As in the platform waveform API, timings alternate wait and vibrate durations, starting with
    // a wait.
    if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createWaveform(timings, rep))
    else @Suppress("DEPRECATION") v.vibrate(timings, rep)
    return true
  }
  @JavascriptInterface
  fun haptic(kind: String) = runOnMainThread {
    if (!isTrustedPage(activity)) return@runOnMainThread
    // CONFIRM and REJECT exist only from SDK 30. Kinds without a case, such as "heavy", "light"
    // and "warning", fall back to VIRTUAL_KEY there.
    if (Build.VERSION.SDK_INT >= 30) {
      val feedback = when (kind) {
        "click" -> HapticFeedbackConstants.VIRTUAL_KEY
        "longPress" -> HapticFeedbackConstants.LONG_PRESS
        "doubleClick" -> HapticFeedbackConstants.VIRTUAL_KEY
        "success" -> HapticFeedbackConstants.CONFIRM
        "error" -> HapticFeedbackConstants.REJECT
        else -> HapticFeedbackConstants.VIRTUAL_KEY
      }
      activity.window.decorView.performHapticFeedback(feedback)
    } else {
      // Below SDK 30, each kind maps to a short duration, for example "heavy" to 30 ms and unknown
      // kinds to 15 ms. That duration goes through vibrate, so the VIBRATE permission check still
      // applies.
      val ms = when (kind) { "click" -> 15; "longPress" -> 25; "heavy" -> 30; "light" -> 10; "success" -> 20; "warning" -> 20; "error" -> 25; "doubleClick" -> 20; else -> 15 }
      vibrate(ms.toLong())
    }
  }

  // ─── display ──────────────────────
  @JavascriptInterface
  fun setKeepScreenOn(on: Boolean)
    = runOnMainThread { if (on) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
  @JavascriptInterface
  fun setSecure(on: Boolean)
    = runOnMainThread { if (on) activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE) else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
  @JavascriptInterface
  fun setFullscreen(on: Boolean) {
    runOnMainThread {
      // Window calls are skipped once the activity is finishing or destroyed, because the post may
      // run after teardown.
      if (activity.isFinishing || activity.isDestroyed) return@runOnMainThread
      // The page can only toggle between ALL and NONE. getBarMode reports this same field, so it
      // returns "all" or "none" unless applyBarMode sets another mode.
      activity.fullscreenMode = if (on) FullscreenMode.ALL else FullscreenMode.NONE
      activity.applyImmersiveMode()
    }
  }
  @JavascriptInterface
  fun setBrightness(value: Float) = runOnMainThread {
    // The raw float is passed on as given.
    BrightnessTask(this, value)()
  }
  @JavascriptInterface
  fun setStatusBarColor(hex: String) = runOnMainThread {
    StringActionTask(13, this, hex)()
  }
  @JavascriptInterface
  fun setNavigationBarColor(hex: String) = runOnMainThread {
    StringActionTask(9, this, hex)()
  }
  @JavascriptInterface
  fun setBarMode(mode: String?) = runOnMainThread { activity.applyBarMode(mode) }
  @JavascriptInterface
  fun getBarMode(): String {
    if (!isTrustedPage(activity)) return ""
    // The enum name is returned lowercased, for example FullscreenMode.ALL becomes "all".
    return activity.fullscreenMode.name.lowercase()
  }
  @JavascriptInterface
  fun setShortcuts(json: String) = runOnMainThread { activity.updateShortcuts(json) }

  @JavascriptInterface
  fun setPref(key: String, value: String) { if (!isTrustedPage(activity)) return; prefs.value.edit().putString(key, value).apply() }
  @JavascriptInterface
  fun getPref(key: String): String? { if (!isTrustedPage(activity)) return null; return prefs.value.getString(key, null) }
  @JavascriptInterface
  fun removePref(key: String) { if (!isTrustedPage(activity)) return; prefs.value.edit().remove(key).apply() }
  @JavascriptInterface
  fun download(url: String, fileName: String)
    = runOnMainThread {
      NativeActionTask(this, url, fileName, 1)()
    }

  @JavascriptInterface
  fun saveBase64File(fileName: String, mimeType: String, base64: String): Boolean {
    if (!isTrustedPage(activity)) return false
    val approvedBytes = runCatching {
      decodeBase64Data(base64)
    }.getOrElse { e ->
      runOnMainThread { Toast.makeText(activity, "att summary: " + (e.message ?: "not a base64 file"), Toast.LENGTH_LONG).show() }
      return false
    }
    // A runtime grant is needed only below Android Q (SDK 29), and only when
    // activity.hasPermission reports the storage permission as usable but it has not been granted
    // yet.
    val needPerm = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && activity.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
    val run: () -> Unit = run@{
      PermissionContinuation(this, fileName, mimeType, approvedBytes, 1)(true)
    }
    if (needPerm) {
      // If the user grants, the write starts on a new thread. If they deny, nothing is written,
      // yet the page has already received true.
      activity.askPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), false) { granted ->
        if (granted) Thread { run() }.start()
      }
      return true
    }
    // A true result means the write was queued on a background thread, not that the file was
    // saved.
    Thread { run() }.start()
    return true
  }

  // ─── app files ──────────────────────
  @JavascriptInterface
  fun fsList(dir: String): String = runCatching {
    if (!isTrustedPage(activity)) return@runCatching "[]"
    // A blank dir lists the web root directly, because resolveWebFile rejects the base directory
    // itself.
    val folder = if (dir.isBlank()) {
      File(activity.filesDir, "web").also { it.mkdirs() }
    } else {
      resolveWebFile(dir)
    }
    // listFiles returns null for a missing path or a plain file, and that case yields "[]".
    val files = folder.listFiles() ?: arrayOf()
    // "modified" and "lastModified" carry the same timestamp.
    val entries = files.map { f ->
      JSONObject()
        .put("name", f.name)
        .put("dir", f.isDirectory)
        .put("size", f.length())
        .put("modified", f.lastModified())
        .put("lastModified", f.lastModified())
    }
    JSONArray(entries).toString()
  }.getOrDefault("[]")

  @JavascriptInterface
  fun fsRead(name: String): String? = runCatching {
    if (!isTrustedPage(activity)) return@runCatching null
    // Returns null for an untrusted page, a missing file or a path outside the web directory,
    // since every exception becomes null.
    resolveWebFile(name).readText()
  }.getOrNull()

  @JavascriptInterface
  fun fsWrite(name: String, text: String, append: Boolean): Boolean = runCatching {
    if (!isTrustedPage(activity)) return@runCatching false
    val f = resolveWebFile(name)
    // Parent directories are created, so a nested name like "a/b/c.txt" works on first write.
    f.parentFile?.mkdirs()
    if (append) f.appendText(text) else f.writeText(text)
    true
  }.getOrDefault(false)

  @JavascriptInterface
  fun fsDelete(name: String): Boolean = runCatching {
    if (!isTrustedPage(activity)) return@runCatching false
    // deleteRecursively returns false if any part could not be removed. Paths outside the web
    // directory throw and also yield false.
    resolveWebFile(name).deleteRecursively()
  }.getOrDefault(false)

  @JavascriptInterface
  fun shareAppFile(name: String, mimeType: String): Boolean {
    if (!isTrustedPage(activity)) return false
    return try {
      // The web directory is searched first, then cacheDir by base name only. File(name).name
      // strips directories, so "x/y.pdf" is looked up as "y.pdf" there.
      val source = resolveWebFile(name).takeIf { it.isFile }
        ?: File(activity.cacheDir, File(name).name).takeIf { it.isFile }
        ?: throw IllegalStateException("not found")
      val target = File(sharedCacheDir(activity), source.name)
      // The copy goes into the shared cache directory, overwriting a file of the same name, so the
      // share target gets a content URI rather than a private path.
      source.copyTo(target, true)
      val mime = if (mimeType.isBlank()) {
        // The extension is matched lowercased, so "Report.PDF" looks up "pdf". A name with no
        // extension or an unknown type falls back to application/octet-stream.
        val ext = source.name.substringAfterLast('.', "").lowercase()
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
      } else {
        mimeType
      }
      val uri = fileContentUri(activity, target)
      runOnMainThread {
        IntentTask(mime, uri, this, target, 0)()
      }
      // True only means the share was posted; the page gets no result from the chooser.
      true
    } catch (e: Exception) {
      false
    }
  }

  @JavascriptInterface
  fun shareFile(fileName: String, mimeType: String, base64: String): Boolean {
    if (!isTrustedPage(activity)) return false
    return try {
      // Only the final name component is kept, so a name with directories still lands directly in
      // the shared cache directory.
      val target = File(sharedCacheDir(activity), File(fileName).name)
      // Decoding and writing happen on the calling thread, and a decode failure returns false
      // through the catch.
      target.writeBytes(decodeBase64Data(base64))
      val uri = fileContentUri(activity, target)
      runOnMainThread {
        IntentTask(mimeType, uri, this, fileName, 1)()
      }
      true
    } catch (e: Exception) {
      false
    }
  }

  // ─── device & battery & net ──────────────────────
  @JavascriptInterface
  fun getDeviceInfo(): String {
    if (!isTrustedPage(activity)) return "{\"ok\":false,\"error\":\"origin\"}"
    val dm = activity.resources.displayMetrics
    val cfg = activity.resources.configuration
    // Dark mode is read from the night bits of uiMode, meaning the system theme and not the page's
    // own styling.
    val dark = (cfg.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    return JSONObject()
      .put("manufacturer", Build.MANUFACTURER)
      .put("model",        Build.MODEL)
      .put("brand",        Build.BRAND)
      .put("androidVersion", Build.VERSION.RELEASE)
      .put("sdkInt",       Build.VERSION.SDK_INT)
      .put("language",     Locale.getDefault().toLanguageTag())
      .put("screenWidth",  dm.widthPixels)
      .put("screenHeight", dm.heightPixels)
      .put("density",      dm.density)
      .put("isTablet",     cfg.smallestScreenWidthDp >= 600)
      .put("darkMode",     dark)
      .toString()
  }
  @JavascriptInterface
  fun getDeviceId(): String {
    if (!isTrustedPage(activity)) return ""
    // ANDROID_ID can be null, and orEmpty turns that into "".
    return android.provider.Settings.Secure.getString(activity.contentResolver, android.provider.Settings.Secure.ANDROID_ID).orEmpty()
  }
  @JavascriptInterface
  fun getBattery(): String {
    if (!isTrustedPage(activity)) return "{\"ok\":false,\"error\":\"origin\"}"
    val bm = activity.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
    return JSONObject()
      .put("level",    bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
      .put("charging", bm.isCharging)
      .toString()
  }
  @JavascriptInterface
  fun networkType(): String {
    if (!isTrustedPage(activity)) return ""
    // Without the network-state permission the answer is "unknown", not "none", so isOnline treats
    // it as online.
    if (!activity.hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) return "unknown"
    val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val network = cm.activeNetwork ?: return "none"
    val caps = cm.getNetworkCapabilities(network) ?: return "none"
    return when {
      // Transports are tested in order, so a network with both Wi-Fi and VPN reports "wifi". "vpn"
      // appears only when none of the first three transports is present.
      caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
      caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
      caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
      caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
      else -> "other"
    }
  }
  @JavascriptInterface
  fun isOnline(): Boolean {
    if (!isTrustedPage(activity)) return false
    // Any result except "none", including "unknown" and "other", counts as online.
    return networkType() != "none"
  }
  @JavascriptInterface
  fun getAppInfo(): String {
    if (!isTrustedPage(activity)) return "{\"ok\":false,\"error\":\"origin\"}"
    val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
    @Suppress("DEPRECATION")
    val code = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
    return JSONObject()
      .put("packageName", activity.packageName)
      .put("versionName", info.versionName)
      .put("versionCode", code)
      .put("name", activity.applicationInfo.loadLabel(activity.packageManager).toString())
      .put("firstInstall", info.firstInstallTime)
      .put("lastUpdate", info.lastUpdateTime)
      .put("targetSdk", activity.applicationInfo.targetSdkVersion)
      .put("deepLinkScheme", activity.config.deepLinkScheme)
      .put("minSdk", activity.applicationInfo.minSdkVersion)
      .toString()
  }
  @JavascriptInterface
  fun getLaunchUrl(): String {
    if (!isTrustedPage(activity)) return ""
    // Returns the last deep-link URL the activity recorded, or "" if there is none.
    return activity.lastDeeplinkUrl ?: ""
  }
  @JavascriptInterface
  fun torch(on: Boolean): Boolean {
    if (!isTrustedPage(activity)) return false
    return try {
      val cm = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
      // The first camera that reports a flash unit is used; devices with no such camera get false.
      val cameraId = cm.cameraIdList.firstOrNull {
        cm.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
      }
      if (cameraId != null) {
        cm.setTorchMode(cameraId, on)
        true
      } else {
        false
      }
    } catch (e: Exception) {
      // setTorchMode throws when, for example, the camera is in use, and that becomes false.
      false
    }
  }
  @JavascriptInterface
  fun biometricAvailable(): Boolean {
    if (!isTrustedPage(activity)) return false
    // BiometricManager needs SDK 29, and USE_BIOMETRIC must pass activity.hasPermission. The
    // no-argument canAuthenticate is used, so only SUCCESS counts as available.
    if (Build.VERSION.SDK_INT < 29 || !activity.hasPermission("android.permission.USE_BIOMETRIC")) return false
    return runCatching {
      val bm = activity.getSystemService(BiometricManager::class.java)
      @Suppress("DEPRECATION")
      bm != null && bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
    }.getOrDefault(false)
  }
  @JavascriptInterface
  fun biometric(id: String, title: String, subtitle: String) = runOnMainThread {
    // One JSONObject carrying the page's id is shared by every callback below; put mutates it in
    // place before each postEvent.
    val result = JSONObject().put("id", id)
    // BiometricPrompt needs SDK 28, so older devices get an immediate ok:false event.
    if (Build.VERSION.SDK_INT < 28) {
      activity.postEvent("fhta:biometric", result.put("ok", false))
      return@runOnMainThread
    }
    val builder = BiometricPrompt.Builder(activity).setTitle(title)
    if (subtitle.isNotBlank()) builder.setSubtitle(subtitle)
    // Pressing the negative button posts ok:false. onAuthenticationFailed is not overridden, so
    // single failed attempts post nothing and the prompt stays open.
    val prompt = builder
      .setNegativeButton(activity.getString(android.R.string.cancel), activity.mainExecutor) { _, _ ->
        activity.postEvent("fhta:biometric", result.put("ok", false))
      }
      .build()
    prompt.authenticate(CancellationSignal(), activity.mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
      override fun onAuthenticationSucceeded(authResult: BiometricPrompt.AuthenticationResult?) {
        activity.postEvent("fhta:biometric", result.put("ok", true))
      }
      override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
        activity.postEvent("fhta:biometric", result.put("ok", false).put("error", errString?.toString()))
      }
    })
  }

  // ─── notifications ──────────────────────
  @JavascriptInterface
  fun notify(title: String, body: String) {
    if (!isTrustedPage(activity)) return
    // The id comes from the clock modulo Int.MAX_VALUE so it fits an Int. Two calls in the same
    // millisecond therefore share an id.
    showNotification((System.currentTimeMillis() % Int.MAX_VALUE).toInt(), title, body, "")
  }

  @JavascriptInterface
  fun showNotification(id: Int, title: String, body: String, bigText: String) {
    if (!isTrustedPage(activity)) return
    if (Build.VERSION.SDK_INT >= 33) {
      // On SDK 33 and above, a permission that activity.hasPermission rejects is reported as
      // "not_enabled_in_app" without prompting.
      if (!activity.hasPermission(Manifest.permission.POST_NOTIFICATIONS)) {
        sendNotificationResult(this, id, false, "not_enabled_in_app")
        return
      }
      if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        // After a grant the method calls itself again, so it re-runs every check and then reaches
        // the posting path.
        activity.askPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), false) { granted ->
          if (granted) showNotification(id, title, body, bigText)
          else sendNotificationResult(this, id, false, "blocked")
        }
        return
      }
    }
    // This is the showNotification overload that takes the activity first, not a recursive call of
    // this member. Its boolean result is forwarded as ok.
    val ok = showNotification(activity, id, title, body, null, bigText)
    val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // "blocked" is attached whenever the system notification switch is off, even if ok is true.
    sendNotificationResult(this, id, ok, if (!nm.areNotificationsEnabled()) "blocked" else null)
  }

  @JavascriptInterface
  fun scheduleNotification(id: Int, title: String, body: String, atMillis: Long, data: String?, repeatMs: Long, exact: Boolean) {
    if (!isTrustedPage(activity)) return
    val schedule: () -> Unit = {
      val ok = scheduleAppNotification(activity, id, title, body, atMillis, data, repeatMs, exact)
      if (ok) {
        val entry = JSONObject().put("id", id).put("title", title).put("body", body).put("at", atMillis).put("url", data).put("repeat", repeatMs).put("exact", exact)
        alarmStore.value.edit().putString(id.toString(), entry.toString()).apply()
      }
      activity.postEvent("fhta:scheduled", JSONObject().put("id", id).put("ok", ok))
    }
    // Below SDK 33, or with the grant already held, scheduling runs at once. Otherwise a declared
    // permission triggers a prompt, and an undeclared one fails with "not_enabled_in_app".
    if (Build.VERSION.SDK_INT >= 33 &&
      activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      if (activity.hasPermission(Manifest.permission.POST_NOTIFICATIONS)) {
        activity.askPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), false) { granted ->
          if (granted) schedule() else sendScheduleFailure(id, this, "blocked")
        }
        return
      }
      sendScheduleFailure(id, this, "not_enabled_in_app")
      return
    }
    schedule()
  }

  @JavascriptInterface
  fun cancelNotification(id: Int) {
    if (!isTrustedPage(activity)) return
    activity.cancelAlarm(id)
  }

  @JavascriptInterface
  fun listNotifications(): String {
    if (!isTrustedPage(activity)) return "[]"
    val stored = activity.getSharedPreferences("fhta_alarms", Context.MODE_PRIVATE).all.values
    // Values that are not strings or not valid JSON are dropped by mapNotNull. The order follows
    // the preferences map, not the schedule times.
    val entries = stored.mapNotNull { v -> runCatching { JSONObject(v as String) }.getOrNull() }
    return JSONArray(entries).toString()
  }

  @JavascriptInterface
  fun canScheduleExact(): Boolean {
    if (!isTrustedPage(activity)) return false
    // From SDK 31 exact alarms need the user's special access; earlier levels always allow them.
    if (Build.VERSION.SDK_INT >= 31) {
      val am = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
      if (!am.canScheduleExactAlarms()) return false
    }
    return true
  }

  // ─── permissions ──────────────────────
  @JavascriptInterface
  fun hasPermission(name: String): Boolean {
    if (!isTrustedPage(activity)) return false
    // Implicit names are answered first. Unknown names map to an empty list and return false.
    if (isImplicitPermission(name)) return implicitPermissionGranted(name)
    val perms = manifestPermissionsFor(name)
    if (perms.isEmpty()) return false
    // Every mapped permission must be granted, so "location" needs both the fine and the coarse
    // grant.
    return perms.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
  }

  @JavascriptInterface
  fun permissionStatus(name: String): String {
    if (!isTrustedPage(activity)) return ""
    if (isImplicitPermission(name)) return if (implicitPermissionGranted(name)) "granted" else "blocked"
    // Only permissions that activity.hasPermission accepts are kept; if none remain the status is
    // "unavailable".
    val perms = manifestPermissionsFor(name).filter { activity.hasPermission(it) }
    if (perms.isEmpty()) return "unavailable"
    if (perms.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) return "granted"
    // The flag key comes from the first kept permission, matching one of the flags
    // requestPermission writes.
    val asked = prefs.value.getBoolean("asked_" + perms.first(), false)
    var rationale = false
    runOnMainThreadBlocking { rationale = perms.any { activity.shouldShowRequestPermissionRationale(it) } }
    // Asked before and no rationale any more: the user chose "don't ask again".
    return if (asked && !rationale) "blocked" else "prompt"
  }

  @JavascriptInterface
  fun shouldShowRationale(name: String): Boolean {
    if (isTrustedPage(activity) && !isImplicitPermission(name)) {
      val perms = manifestPermissionsFor(name).filter { activity.hasPermission(it) }
      if (perms.isNotEmpty()) {
        var show = false
        // The rationale query runs on the UI thread; a two-second timeout leaves show false.
        runOnMainThreadBlocking { show = perms.any { activity.shouldShowRequestPermissionRationale(it) } }
        return show
      }
    }
    return false
  }

  @JavascriptInterface
  fun requestPermission(name: String) {
    if (!isTrustedPage(activity)) return
    if (isImplicitPermission(name)) {
      // Implicit permissions are answered with an event right away, without showing a system
      // dialog.
      activity.postEvent("fhta:permission", JSONObject().put("name", name).put("granted", implicitPermissionGranted(name)))
      return
    }
    val perms = manifestPermissionsFor(name).filter { activity.hasPermission(it) }.toTypedArray()
    if (perms.isEmpty()) {
      activity.postEvent("fhta:permission", JSONObject().put("name", name).put("granted", false))
      return
    }
    // The "asked_" flags are set before the dialog opens, so permissionStatus can later tell a
    // first request from a permanent denial.
    for (p in perms) prefs.value.edit().putBoolean("asked_$p", true).apply()
    // The event reports the single boolean from askPermissions for the whole group.
    activity.askPermissions(perms, false) { granted ->
      activity.postEvent("fhta:permission", JSONObject().put("name", name).put("granted", granted))
    }
  }

  // ─── sensors ──────────────────────
  @JavascriptInterface
  fun compass(on: Boolean): Boolean {
    if (!isTrustedPage(activity)) return false
    var started = false
    // Blocking lets the call return whether the compass started; a timeout reports false even if
    // it starts later.
    runOnMainThreadBlocking { started = activity.sensors.setCompass(on) }
    return started
  }

  @JavascriptInterface
  fun sensorStart(type: String, intervalMs: Long): Boolean {
    if (!isTrustedPage(activity)) return false
    var started = false
    // type and intervalMs are passed unchanged to the sensor hub on the UI thread.
    runOnMainThreadBlocking { started = activity.sensors.start(type, intervalMs) }
    return started
  }

  @JavascriptInterface
  fun sensorStop(type: String) = runOnMainThread { activity.sensors.stop(type) }

  @JavascriptInterface
  fun sensorsAvailable(): String {
    if (!isTrustedPage(activity)) return "{\"ok\":false,\"error\":\"origin\"}"
    val hub = activity.sensors
    // These thirteen names form the whole set the page can see.
    val names = listOf(
      "accelerometer", "gyroscope", "magnetometer", "light", "proximity", "pressure", "gravity",
      "linear_acceleration", "rotation", "humidity", "temperature", "steps", "step_detector"
    )
    val available = names.filter { name ->
      val type = SensorHub.sensorType(name)
      val sensor = if (type != null) hub.sensorManager.getDefaultSensor(type) else null
      sensor != null
    }
    return JSONArray(available).toString()
  }

  // ─── speech ──────────────────────
  @JavascriptInterface
  fun speak(text: String, lang: String?) {
    if (!isTrustedPage(activity)) return
    // Once the engine exists, an optional BCP 47 tag switches its language. QUEUE_FLUSH drops
    // anything still queued before the new text.
    val engine = tts
    if (engine != null) {
      if (lang != null && !lang.isBlank()) engine.setLanguage(Locale.forLanguageTag(lang))
      engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "fhta")
      return
    }
    // The first call only creates the engine. Its init callback calls speak again on success, and
    // that second call finds tts set. If init fails, the text is not spoken.
    tts = TextToSpeech(activity) { status ->
      if (status == TextToSpeech.SUCCESS) speak(text, lang)
    }
  }

  @JavascriptInterface
  fun stopSpeaking() {
    if (isTrustedPage(activity)) tts?.stop()
  }

  // ─── dialogs ──────────────────────
  @JavascriptInterface
  fun dialog(id: String, title: String, message: String, buttonsJson: String) = runOnMainThread {
    // The raw button JSON is handed over as received.
    ShowDialogTask(this, buttonsJson, title, message, id)()
  }

  @JavascriptInterface
  fun actionSheet(id: String, title: String, itemsJson: String) = runOnMainThread {
    // Invalid JSON gives an empty sheet; optString converts non-string items to text.
    val items = runCatching { JSONArray(itemsJson) }.getOrNull() ?: JSONArray()
    val labels = Array(items.length()) { items.optString(it) }
    // Tapping an item posts its index, and dismissing the sheet posts -1, both as fhta:dialog
    // events.
    AlertDialog.Builder(activity)
      .setTitle(title)
      .setItems(labels) { _, which -> sendDialogEvent(which, this, id) }
      .setOnCancelListener { sendDialogEvent(-1, this, id) }
      .show()
  }

  // ─── http ──────────────────────
  // Performs the request off the UI thread and answers with an `fhta:http` event.
  @JavascriptInterface
  fun http(id: String, requestJson: String) {
    // The trust check runs on the calling thread; the method returns at once and the answer
    // arrives later as an event.
    if (!isTrustedPage(activity)) return
    val base = activity.baseUrl
    // HttpProxy (BridgeTask mode 2) makes the request: private hosts refused unless httpProxyPrivate.
    val url = runCatching { URL(URL(base), JSONObject(requestJson).getString("url")).toString() }.getOrDefault("")
    // A new thread is started for each request.
    Thread(BridgeTask(url, requestJson, this, id, 2)).start(); return
    Thread {
      val response = JSONObject().put("id", id)
      runCatching {
        val req = JSONObject(requestJson)
        val conn = URL(URL(base), req.getString("url")).openConnection() as HttpURLConnection
        conn.requestMethod = req.optString("method", "GET")
        val headers = req.optJSONObject("headers")
        headers?.keys()?.forEach { conn.setRequestProperty(it, headers.getString(it)) }
        val body = req.optString("body", "")
        if (body.isNotEmpty()) {
          conn.doOutput = true
          conn.outputStream.use { it.write(body.toByteArray()) }
        }
        val status = conn.responseCode
        val stream = if (status >= 400) conn.errorStream else conn.inputStream
        response
          .put("ok", status in 200..299)
          .put("status", status)
          .put("body", stream?.bufferedReader()?.use { it.readText() } ?: "")
      }.onFailure { response.put("ok", false).put("error", it.message ?: "error") }
      activity.postEvent("fhta:http", response)
    }.start()
  }

  companion object {
    @JvmStatic
    fun sendNotificationResult(bridge: WebBridge, id: Int, ok: Boolean, err: String?) {
      bridge.activity.postEvent("fhta:notification", JSONObject().apply {
        put("id", id); put("ok", ok); if (err != null) put("error", err)
      })
    }
    @JvmStatic
    fun sendScheduleFailure(id: Int, bridge: WebBridge, error: String)
 {
      bridge.activity.postEvent("fhta:scheduled", JSONObject().apply {
        put("id", id); put("ok", false); put("error", error)
      })
    }
    @JvmStatic
    fun sendDialogEvent(index: Int, bridge: WebBridge, id: String) {
      // button holds the tapped index, or -1 when an action sheet is cancelled.
      bridge.activity.postEvent("fhta:dialog", JSONObject().put("id", id).put("button", index))
    }

    // True for permission names that need no runtime request on this SDK level.
    private fun isImplicitPermission(name: String): Boolean =
      when (name.lowercase()) {
        "notifications", "android.permission.post_notifications" -> Build.VERSION.SDK_INT < 33
        "activity", "activity_recognition", "steps", "android.permission.activity_recognition" -> Build.VERSION.SDK_INT < 29
        else -> false
      }

    // Manifest permissions behind a web-facing permission name.
    private fun manifestPermissionsFor(name: String): List<String> =
      when (name.lowercase()) {
        "camera" -> listOf("android.permission.CAMERA")
        "microphone", "audio" -> listOf("android.permission.RECORD_AUDIO")
        "location" -> listOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")
        "photos", "media" ->
          if (Build.VERSION.SDK_INT >= 33) listOf("android.permission.READ_MEDIA_IMAGES")
          else listOf("android.permission.READ_EXTERNAL_STORAGE")
        "storage" ->
          if (Build.VERSION.SDK_INT < 29) listOf("android.permission.WRITE_EXTERNAL_STORAGE") else emptyList()
        "notifications" ->
          if (Build.VERSION.SDK_INT >= 33) listOf("android.permission.POST_NOTIFICATIONS") else emptyList()
        "activity", "steps", "activity_recognition" ->
          if (Build.VERSION.SDK_INT >= 29) listOf("android.permission.ACTIVITY_RECOGNITION") else emptyList()
        else -> if (name.startsWith("android.permission.")) listOf(name) else emptyList()
      }
  }
}
