package app.bus.ui

import android.app.Activity
import app.extensions.showToast

object ToastHelper {

    /** Shows a "not supported" toast. */
    @JvmStatic
    fun showNotSupported(activity: Activity) {
        // The text is a literal string, not a string resource.
        activity.showToast("not supported")
    }
}
