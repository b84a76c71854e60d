/*
 * Reads window sizes and system bar insets in pixels, using WindowMetrics and WindowInsets types
 * on Android R and later and the deprecated display and stable inset calls on older releases. Each
 * function returns its values directly and keeps no state.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.graphics.Insets
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowInsets
import android.view.WindowManager

/**
 * Returns width first, then height.
 */
fun getScreenSize(context: Context): Pair<Int, Int> {
    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // On R and later these are the current window's bounds, which in multi-window mode can be
        // smaller than the display; the older branch reports the full real display size.
        val currentBounds = windowManager.currentWindowMetrics.bounds
        Pair(currentBounds.width(), currentBounds.height())
    } else {
        val displayMetrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        Pair(displayMetrics.widthPixels, displayMetrics.heightPixels)
    }
}

fun getScreenWidth(context: Context): Int {
    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val windowMetrics = windowManager.currentWindowMetrics
        windowMetrics.bounds.width()
    } else {
        val displayMetrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        displayMetrics.widthPixels
    }
}

fun getSystemBarInsets(activity: Activity): Pair<Int, Int> {
    val sdkVersion = Build.VERSION.SDK_INT
    // getRootWindowInsets gives null while the decor view is not attached, so callers can tell the
    // negative pair apart from real insets.
    val rootWindowInsets = activity.getWindow().getDecorView().getRootWindowInsets() ?: return Pair(-1, -1) // Default value when insets aren't available

    val topPadding: Int
    val bottomPadding: Int
    if (sdkVersion >= Build.VERSION_CODES.R) {
        // Ignoring visibility gives the bar sizes even while the bars are hidden, matching the
        // stable insets used below R.
        val systemBars: Insets = rootWindowInsets.getInsetsIgnoringVisibility(
            WindowInsets.Type.systemBars()
        )
        topPadding = systemBars.top
        bottomPadding = systemBars.bottom
    } else {
        topPadding = rootWindowInsets.getStableInsetTop()
        bottomPadding = rootWindowInsets.getStableInsetBottom()
    }

    // Returns top first, then bottom.
    return Pair(topPadding, bottomPadding)
}
