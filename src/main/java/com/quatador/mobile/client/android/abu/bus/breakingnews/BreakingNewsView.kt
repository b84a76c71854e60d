package com.quatador.mobile.client.android.abu.bus.breakingnews

import android.content.Context
import android.util.AttributeSet
import android.widget.AdapterViewFlipper

/**
 * The dashboard's breaking-news ticker: it shows one item of its adapter at a time and, while
 * scrolling, moves on to the next one at the flip interval.
 */
class BreakingNewsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AdapterViewFlipper(context, attrs) {

    fun startScroll() = startFlipping()

    fun stopScroll() = stopFlipping()
}
