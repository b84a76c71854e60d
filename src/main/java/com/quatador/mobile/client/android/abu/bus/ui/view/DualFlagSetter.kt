/*
 * Writes both Boolean states in one call, first then second; DialogContainerContent uses it to set
 * the button focus and scroll-down flags together.
 */
package com.quatador.mobile.client.android.abu.bus.ui.view

import androidx.compose.runtime.MutableState

internal class DualFlagSetter(
    private val first: MutableState<Boolean>,
    private val second: MutableState<Boolean>,
) : (Boolean, Boolean) -> Unit {
    override fun invoke(firstValue: Boolean, secondValue: Boolean) {
        first.value = firstValue
        second.value = secondValue
    }
}
