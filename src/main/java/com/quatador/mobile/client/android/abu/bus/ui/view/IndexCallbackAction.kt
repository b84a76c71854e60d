/*
 * Binds a fixed index to a callback, calling it with that index when invoked.
 */
package com.quatador.mobile.client.android.abu.bus.ui.view

internal class IndexCallbackAction(
    private val callback: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        callback(index)
    }
}
