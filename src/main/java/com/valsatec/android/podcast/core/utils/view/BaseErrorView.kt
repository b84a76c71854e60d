/*
 * Frame layout base that keeps the current error state and an event handler for subclasses.
 * setError stores the state and then calls onErrorChanged, so subclasses render it, while the
 * handler is only stored here for subclasses to read through eventHandler.
 */
package com.valsatec.android.podcast.core.utils.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.annotation.AttrRes
import androidx.annotation.StyleRes
import model.ErrorState

abstract class BaseErrorView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, @AttrRes defStyleAttr: Int = 0,
    @StyleRes defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    private var currentError: ErrorState? = null

    val error: ErrorState?
        get() = currentError

    /**
     * The value is stored first, so onErrorChanged reads the new value through error.
     */
    fun setError(error: ErrorState) {
        currentError = error
        onErrorChanged(error)
    }

    abstract fun onErrorChanged(error: ErrorState)

    private var currentEventHandler: EventHandler? = null

    protected val eventHandler: EventHandler?
        get() = currentEventHandler

    fun setEventHandler(handler: EventHandler) {
        currentEventHandler = handler
    }

    interface EventHandler
}
