/*
 * Writes the given Boolean into the wrapped state; DialogContainerContent passes it to the dialog
 * slot as setConfirmed.
 */
package com.quatador.mobile.client.android.abu.bus.ui.view

import androidx.compose.runtime.MutableState

internal class ToggleStateSetter(
    private val state: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        state.value = value
    }
}
