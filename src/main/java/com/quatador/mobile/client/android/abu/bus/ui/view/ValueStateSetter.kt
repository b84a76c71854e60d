/*
 * Stores any value, including null, in the wrapped state; DialogContainerContent passes it as
 * setValue for the selected value.
 */
package com.quatador.mobile.client.android.abu.bus.ui.view

import androidx.compose.runtime.MutableState

internal class ValueStateSetter(
    private val state: MutableState<Any?>,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        state.value = value
    }
}
