package app.extensions

import android.view.View
import android.view.ViewTreeObserver
import java.lang.ref.WeakReference

/**
 * Runs [action] on the next global layout, then unregisters itself.
 */
internal class OneShotLayoutListener(
    view: View,
    private val action: () -> Unit
) : ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Held weakly so that a pending listener does not keep the view alive.
     */
    private val viewRef = WeakReference(view)

    override fun onGlobalLayout() {
        // The action runs before removal, so an exception from it leaves the listener registered.
        action.invoke()
        viewRef.get()?.viewTreeObserver
            ?.removeOnGlobalLayoutListener(this)
    }
}
