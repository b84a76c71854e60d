/*
 * Reads two bar heights in pixels: the platform's status bar dimension, looked up by name, and the
 * theme's action bar size attribute.
 */
package display

import android.content.Context
import android.util.TypedValue

object BarUtils {
    @JvmStatic
    fun getStatusBarHeight(context: Context): Int {
        val resId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        // Returns 0 when no such dimension exists.
        return if (resId > 0) context.resources.getDimensionPixelSize(resId) else 0
    }

    // The top bar is the action bar of the theme.
    @JvmStatic
    fun getTopBarHeight(context: Context): Int {
        val value = TypedValue()
        // Returns 0 when the theme does not resolve the attribute.
        return if (context.theme.resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            TypedValue.complexToDimensionPixelSize(value.data, context.resources.displayMetrics)
        } else 0
    }
}
