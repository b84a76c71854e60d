/*
 * Converts dp to pixels with the context's display density and truncates toward zero, so 0.4 dp at
 * density 2.0 gives 0.
 */
package app.util

import android.content.Context
import android.util.TypedValue

object DensityUtil {
    fun dpToPx(context: Context, dp: Float): Int {
        val displayMetrics = context.resources.displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics).toInt()
    }
}
