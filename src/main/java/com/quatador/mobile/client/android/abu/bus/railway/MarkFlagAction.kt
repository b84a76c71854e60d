/*
 * Callable that sets one fixed slot of a shared flag list to true.
 */
package com.quatador.mobile.client.android.abu.bus.railway

internal class MarkFlagAction(
    private val flags: MutableList<Boolean>,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        flags[index] = true
    }
}
