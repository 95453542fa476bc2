/*
 * Turns window insets into spacer heights and side padding for the activity's layout, according to
 * the current fullscreen mode. Top and bottom space is applied by resizing the topBar and
 * bottomBar views, and left and right space as padding on root.
 */
package app.bridge

import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.widget.LinearLayout
import com.garvora.shell.MainActivity

class WindowInsetsHandler(val activity: MainActivity) : View.OnApplyWindowInsetsListener {
  override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
    val systemTop: Int
    val systemBottom: Int
    val systemLeft: Int
    val systemRight: Int
    val barsLeft: Int
    val barsRight: Int
    var cutoutTop = 0
    var imeBottom = 0
    // API 30+ reads typed insets. Here the combined bars-plus-cutout values can differ from the
    // bars-only sides used in edge-to-edge mode.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val all = insets.getInsets(WindowInsets.Type.systemBars() or
        WindowInsets.Type.displayCutout())
      systemTop = all.top
      systemBottom = all.bottom
      systemLeft = all.left
      systemRight = all.right
      cutoutTop = insets.getInsets(WindowInsets.Type.displayCutout()).top
      val barsOnly = insets.getInsets(WindowInsets.Type.systemBars())
      barsLeft = barsOnly.left
      barsRight = barsOnly.right
      imeBottom = insets.getInsets(WindowInsets.Type.ime()).bottom
    } else {
      // Older APIs have no separate bars-only or keyboard insets, so the sides reuse the system
      // values and imeBottom stays 0.
      systemTop = insets.systemWindowInsetTop
      systemBottom = insets.systemWindowInsetBottom
      systemLeft = insets.systemWindowInsetLeft
      systemRight = insets.systemWindowInsetRight
      if (Build.VERSION.SDK_INT >= 28) {
        @Suppress("DEPRECATION")
        cutoutTop = insets.displayCutout?.safeInsetTop ?: 0
      }
      barsLeft = systemLeft
      barsRight = systemRight
    }
    val cutoutEnabled =
      activity.statusUnderCutout && activity.config.json.optBoolean("cutout", true)
    val (top, bottom, left, right) = when (activity.fullscreenMode) {
      FullscreenMode.NONE -> intArrayOf(systemTop, systemBottom, systemLeft, systemRight)
      FullscreenMode.STATUS ->
        if (cutoutEnabled)
          // With the cutout enabled, content reaches the top edge. Only the bars' side insets are
          // kept, so a side cutout is not padded.
          intArrayOf(0, systemBottom, barsLeft, barsRight)
        else
          intArrayOf(cutoutTop, systemBottom, systemLeft, systemRight)
      FullscreenMode.ALL -> intArrayOf(0, 0, 0, 0)
    }
    val topParams = activity.topBar.layoutParams as LinearLayout.LayoutParams
    topParams.height = top
    activity.topBar.layoutParams = topParams
    val bottomParams = activity.bottomBar.layoutParams as LinearLayout.LayoutParams
    // The larger of the navigation bar and the keyboard wins. For example, 48 and 800 give 800, so
    // content stays above the keyboard.
    bottomParams.height = maxOf(bottom, imeBottom)
    activity.bottomBar.layoutParams = bottomParams
    activity.root.setPadding(left, 0, right, 0)
    // The padded side strips show the bottom bar's colour.
    activity.root.setBackgroundColor(activity.bottomBarColor)
    // Insets are returned unconsumed, so child views still receive them.
    return insets
  }
}
