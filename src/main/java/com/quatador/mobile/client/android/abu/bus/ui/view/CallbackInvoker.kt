/*
 * Calls the callback with the value it captured at construction, each time it is invoked.
 */
package com.quatador.mobile.client.android.abu.bus.ui.view

internal class CallbackInvoker(
    private val callback: (Any?) -> Unit,
    private val value: Any?,
) : () -> Unit {
    override fun invoke() {
        callback(value)
    }
}
