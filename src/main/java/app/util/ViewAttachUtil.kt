/*
 * Runs a block once the view is attached to a window, at once if it already is, otherwise on the
 * next attach, after which the listener removes itself.
 */
package app.util

import android.view.View

inline fun View.whenAttached(crossinline onAttached: () -> Unit) {
    if (isAttachedToWindow) {
        onAttached()
    } else {
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                onAttached()
                removeOnAttachStateChangeListener(this)
            }

            override fun onViewDetachedFromWindow(v: View) = Unit
        })
    }
}
