/*
 * Declares a single no-argument callback that is invoked when something is dismissed.
 */
package app.extensions

interface DismissListener {
    fun onDismiss()
}
