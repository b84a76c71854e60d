/*
 * Returns the display size in pixels as a Point. On API 30 and later it reads the display from the
 * context; on older versions it uses the WindowManager's default display. If no display is
 * obtained, the Point stays at (0, 0).
 */
package app.display

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.view.Display
import android.view.WindowManager

object DisplayUtils {
    @JvmStatic
    fun getDisplaySize(context: Context): Point {
        var display: Display? = null
        var point: Point
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display = context.display
        } else {
            val windowService = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            display = windowService.defaultDisplay
        }
        point = Point()
        if (display != null) {
            display.getSize(point)
        }
        return point
    }
}
