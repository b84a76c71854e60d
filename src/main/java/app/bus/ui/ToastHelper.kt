package app.bus.ui

import android.app.Activity
import app.extensions.showPlainToast

object ToastHelper {

    /** Shows a "not supported" toast. */
    @JvmStatic
    fun showNotSupported(activity: Activity) {
        // The text is a literal string, not a string resource.
        activity.showPlainToast("not supported")
    }
}
