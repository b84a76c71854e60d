package app.extensions

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import androidx.annotation.ColorInt
import androidx.annotation.FontRes
import app.bus.ui.TypefaceSpans
import app.settings.FontCache

/**
 * Quick convenience function to avoid having to get the color manually in order to set the span.
 * Set's the whole span.
 *
 * @see [SpannableString.setSpan] and [SpannableStringBuilder.setSpan]
 */
fun Spannable.setForegroundColor(@ColorInt color: Int, start: Int = 0, endInclusive: Int = this.length): Spannable {
    // endInclusive is passed as setSpan's exclusive end, so the default covers the whole text.
    // Text inserted at start is covered by the span, but text inserted at the end is not.
    setSpan(ForegroundColorSpan(color), start, endInclusive, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    return this
}

/**
 * Gets the font for the [fontRes] from the font cache and applies it as a typeface span.
 */
fun Spannable.setFontSpan(context: Context, @FontRes fontRes: Int, start: Int = 0, endInclusive: Int = this.length): Spannable {
    val typeface = FontCache.getTypeface(context, fontRes)
    val typefaceSpan = TypefaceSpans.factory.createSpan(typeface)
    setSpan(typefaceSpan, start, endInclusive, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    return this
}

fun Spannable.setBoldStyle(start: Int = 0, endInclusive: Int = this.length): Spannable {
    // An empty family name gives the default family in bold.
    val boldTypefaceSpan = TypefaceSpans.factory.createSpan(Typeface.create("", Typeface.BOLD))
    setSpan(boldTypefaceSpan, start, endInclusive, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    return this
}

fun Spannable.setAbsoluteSize(size: Int, start: Int = 0, endInclusive: Int = this.length): Spannable {
    // True makes size a dp value rather than pixels.
    val absoluteSizeSpan = AbsoluteSizeSpan(size, true)
    setSpan(absoluteSizeSpan, start, endInclusive, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    return this
}
