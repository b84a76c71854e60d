package app.extensions

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Point
import android.util.TypedValue
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.window.layout.WindowMetricsCalculator
import app.context.ContextHolder
import com.google.accompanist.drawablepainter.rememberDrawablePainter as painterForDrawable

/**
 * Converts dp unit to equivalent device specific value in pixels.
 *
 * @param value The dp value to be converted into pixels.
 * @return An Int value to represent pixels equivalent of the given DP based on device's Display Metrics.
 */
fun dpToPx(value: Int, context: Context = ContextHolder.context): Int {
    // Result is truncated toward zero, not rounded: at density 1.5, 3 dp gives 4.5 and returns 4.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), context.resources.displayMetrics).toInt()
}

/**
 * Convenience extension to get the action bar size
 */
fun Context.getActionBarSize(): Int {
    val typedValue = TypedValue()
    // Returns 0 when the theme does not define actionBarSize. Otherwise the packed complex
    // dimension is converted to whole pixels for this display.
    return if (theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
        TypedValue.complexToDimensionPixelSize(typedValue.data, resources.displayMetrics)
    } else {
        0
    }
}

fun Context.getWindowSize(): Point {
    // Uses the bounds of the current window, which can be smaller than the physical display in
    // multi-window mode.
    val windowMetrics = WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(this)
    val currentWindowMetrics = windowMetrics.bounds
    return Point(currentWindowMetrics.width(), currentWindowMetrics.height())
}

fun Context.getWindowWidthDp(): Int {
    // Truncated to whole dp: 1080 px at density 2.625 is about 411.43 dp, which returns 411.
    return pxToDp(getWindowSize().x, this).toInt()
}

/**
 * This can be used in case we are parsing the color from the typed array of attrs.
 *
 * @param typedArray The given [TypedArray].
 * @param defaultColor A default color to use in case if we fail to use the given typedArray.
 * @return The color pulled from the typedArray or defaultColor as a fallback.
 */
@ColorInt
fun Context.resolveColor(typedArray: TypedArray, index: Int, @ColorInt defaultColor: Int) : Int {
    // Any exception thrown while reading the array also falls back to defaultColor.
    return try {
        // Try directly accessing the color.
        val directColor = typedArray.getColor(index, -1)
        if (directColor != -1 || typedArray.getColor(index, 0) == -1) {
            return directColor
        }

        // Then try looking in a color res.
        val colorRes = typedArray.getResourceId(index, -1)
        if (colorRes != -1) {
            ContextCompat.getColor(this, colorRes)
        } else {
            defaultColor
        }
    } catch (e: Exception) {
        defaultColor
    }
}

fun getDimensionPx(id: Int, context: Context = ContextHolder.context): Int {
    return context.resources.getDimensionPixelSize(id)
}

/**
 * Converts px unit to equivalent device specific value in dp.
 *
 * @param value The px value to be converted into dp.
 * @return A float value to represent dp equivalent to px value
 */
fun pxToDp(value: Int, context: Context): Float {
    // Inverse of dpToPx without rounding: 32 px at density 2.0 gives 16.0 dp.
    return value / context.resources.displayMetrics.density
}

@Composable
fun rememberDrawablePainter(@DrawableRes drawableRes: Int): Painter {
    // The drawable is looked up on every recomposition with the current composition's context.
    val drawable = ContextCompat.getDrawable(LocalContext.current, drawableRes)
    return painterForDrawable(drawable)
}
