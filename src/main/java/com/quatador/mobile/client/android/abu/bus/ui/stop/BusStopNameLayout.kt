/*
 * A text view whose stopName reads and writes its text, with boldness switched through the
 * typeface style.
 */
package com.quatador.mobile.client.android.abu.bus.ui.stop

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * The name of a stop in the route's stop list.
 */
class BusStopNameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    var stopName: String
        get() = text.toString()
        set(value) {
            text = value
        }

    fun setTextBold(bold: Boolean) {
        // A null family falls back to the default typeface in that style, replacing any custom
        // font set earlier.
        setTypeface(null, if (bold) Typeface.BOLD else Typeface.NORMAL)
    }
}
