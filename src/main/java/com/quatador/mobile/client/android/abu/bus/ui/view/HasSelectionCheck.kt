/*
 * Reports true when the selected index set holds at least one index, reading the state afresh on
 * each call.
 */
package com.quatador.mobile.client.android.abu.bus.ui.view

import androidx.compose.runtime.MutableState
import kotlinx.collections.immutable.ImmutableSet

internal class HasSelectionCheck(
    private val selected: MutableState<ImmutableSet<Int>>,
) : () -> Boolean {
    override fun invoke(): Boolean = selected.value.isNotEmpty()
}
