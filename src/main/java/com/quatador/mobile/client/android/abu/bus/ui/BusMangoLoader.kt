/*
 * An image view that draws a CircularProgressDrawable and animates it only while attached to a
 * window.
 */
package com.quatador.mobile.client.android.abu.bus.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable

/**
 * The app's spinning loader. Its colour can be changed with setColorFilter.
 */
class BusMangoLoader @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private val progress = CircularProgressDrawable(context).apply {
        setStyle(CircularProgressDrawable.DEFAULT)
    }

    init {
        setImageDrawable(progress)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Started on attach, since detaching stops it.
        progress.start()
    }

    override fun onDetachedFromWindow() {
        // Stopped before detaching, so the animation does not keep running off screen.
        progress.stop()
        super.onDetachedFromWindow()
    }
}
