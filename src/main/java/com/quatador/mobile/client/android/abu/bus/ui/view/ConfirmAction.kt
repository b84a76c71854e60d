/*
 * On confirm, clears the first flag, sets the second, then passes valueState's current value to
 * onConfirm, so both flags are already updated when the callback runs.
 */
package com.quatador.mobile.client.android.abu.bus.ui.view

import androidx.compose.runtime.MutableState

internal class ConfirmAction(
    private val onConfirm: (Any?) -> Unit,
    private val firstFlag: MutableState<Boolean>,
    private val secondFlag: MutableState<Boolean>,
    private val valueState: MutableState<Any?>,
) : () -> Unit {
    override fun invoke() {
        firstFlag.value = false
        secondFlag.value = true
        onConfirm(valueState.value)
    }
}
