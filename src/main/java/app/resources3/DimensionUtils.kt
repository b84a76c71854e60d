/*
 * Converts dp values to pixels and reads dimension resources as pixel counts, using the resources
 * of the context held by ContextHolder. Each call reads that context again, so ContextHolder must
 * hold one before any method runs.
 */
package app.resources3

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import androidx.annotation.DimenRes
import androidx.annotation.Dimension
import app.context.ContextHolder

object DimensionUtils {
    @JvmStatic
    val context: Context
        get() = ContextHolder.context

    @JvmStatic
    val resources: Resources
        get() = context.getResources()

    @JvmStatic
    fun dpToPxFloat(dpValue: Int): Float {
        return convertDpToPxFloat(dpValue)
    }

    @JvmStatic
    fun dpToPx(dpValue: Int): Int {
        return convertDpToPx(dpValue)
    }

    @JvmStatic
    fun convertDpToPxFloat(dpValue: Int): Float {
        // The value is scaled by the display density, e.g. 8 dp at density 2.0 gives 16.0 px.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dpValue.toFloat(),
            resources.getDisplayMetrics()
        )
    }

    @JvmStatic
    fun convertDpToPx(dpValue: Int): Int {
        // toInt truncates toward zero, so 1 dp at density 1.5 gives 1.5, then 1.
        return convertDpToPxFloat(dpValue).toInt()
    }

    @JvmStatic
    @Dimension(unit = Dimension.PX)
    fun getDimenOffset(@DimenRes id: Int): Int {
        // The offset truncates the scaled value to an integer.
        return resources.getDimensionPixelOffset(id)
    }

    @JvmStatic
    @Dimension(unit = Dimension.PX)
    fun getDimenSize(@DimenRes id: Int): Int {
        // Unlike the offset, the size rounds the value, and a nonzero value gives at least one
        // pixel.
        return resources.getDimensionPixelSize(id)
    }
}
