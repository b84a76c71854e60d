package app.bus.ui

import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.text.TextPaint
import android.text.style.TypefaceSpan

/**
 * Creates TypefaceSpan instances that keep the style of the replaced typeface.
 */
class TypefaceSpans {

    /**
     * Factory for creating style-aware TypefaceSpan instances.
     * On API 28+, uses the platform's TypefaceSpan.
     * On earlier versions, uses a custom implementation that preserves font styles.
     */
    companion object factory {

        /** Creates the appropriate TypefaceSpan implementation based on API level */
        fun createSpan(typeface: Typeface): TypefaceSpan = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) TypefaceSpan(typeface) else StyleMatchingTypefaceSpan(typeface)
    }

    /** Custom TypefaceSpan implementation that preserves font styles before Android P. */
    class StyleMatchingTypefaceSpan(private val newType: Typeface) : TypefaceSpan("") {

        /**
         * Applied on both draw and measure so the measured width matches the drawn glyphs.
         */
        override fun updateDrawState(ds: TextPaint) {
            applyStyle(ds, newType)
        }

        override fun updateMeasureState(paint: TextPaint) {
            applyStyle(paint, newType)
        }

        private fun applyStyle(paint: Paint, typeface: Typeface) {
            // A paint with no typeface counts as plain style 0.
            val oldStyle = paint.typeface?.style ?: 0
            val newStyle = typeface.style
            // Styles the old typeface had but the new one lacks. For example, old BOLD_ITALIC (3)
            // and new BOLD (1) give 3 and not 1, which is 2 (ITALIC).
            val missingStyle = oldStyle and newStyle.inv()

            if (missingStyle and Typeface.BOLD != 0) paint.isFakeBoldText = true

            // A negative skew slants glyphs right, imitating italic.
            if (missingStyle and Typeface.ITALIC != 0) paint.textSkewX = -0.25f

            // Set last, because the old style must be read from the paint first.
            paint.typeface = typeface
        }
    }
}
