/*
 * Contract for showing a toast anchored to a view, typed as success or failure, with an optional
 * action label and callback.
 */
package app.resources

import android.content.Context
import android.view.View

interface ToastDelegate {

     enum class ToastType {
        SUCCESS_POSITIVE,
        SUCCESS_NEGATIVE,
        FAILED,
    }

    class ToastMessage(
        val message: String,
        val actionLabel: String? = null,
        val onAction: (() -> Unit)? = null
    )

    fun showToast(
        context: Context,
        anchor: View,
        type: ToastType,
        message: ToastMessage,
    )
}
