/*
 * Toggles one index in the selected set, then reports the new set once the state has been written.
 */
package com.quatador.mobile.client.android.abu.bus.ui.view

import androidx.compose.runtime.MutableState
import kotlinx.collections.immutable.ImmutableSet
import kotlinx.collections.immutable.toImmutableSet

internal class SelectionToggleListener(
    private val onSelectionChanged: (ImmutableSet<Int>) -> Unit,
    private val selected: MutableState<ImmutableSet<Int>>,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // Removes a present index or adds an absent one: from {1, 3}, index 3 gives {1} and index
        // 2 gives {1, 2, 3}.
        selected.value = (if (selected.value.contains(index)) {
            selected.value - index
        } else {
            selected.value + index
        }).toImmutableSet()
        onSelectionChanged(selected.value)
    }
}
