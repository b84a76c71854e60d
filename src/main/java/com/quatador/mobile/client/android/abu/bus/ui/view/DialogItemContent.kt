/*
 * Shows the items as a checkbox list scrolled by lazyListState, with the checked indexes taken
 * from the selected state and the list padding derived from title and subtitle through
 * getButtonPadding.
 */
package com.quatador.mobile.client.android.abu.bus.ui.view

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import bus.ui.view.BusCheckBoxList
import bus.ui.view.CompoundButtonConfig
import bus.ui.view.LazyColumnConfig
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.ImmutableSet
import kotlinx.collections.immutable.toImmutableList
import kotlinx.collections.immutable.toImmutableSet

/**
 * Content composable for dialog items.
 */
@Composable
internal fun DialogItemContent(
    lazyListState: LazyListState,
    title: String,
    subtitle: String,
    items: ImmutableList<String>,
    onSelectionChanged: (ImmutableSet<Int>) -> Unit,
    selected: MutableState<ImmutableSet<Int>>,
) {
    val lazyConfig = LazyColumnConfig(
        scrollState = lazyListState,
        contentPadding = getButtonPadding(title, subtitle),
    )
    val compoundConfig = CompoundButtonConfig(
        horizontalPadding = verticalPadding,
    )
    // A tap goes through SelectionToggleListener, which rewrites selected and then calls
    // onSelectionChanged; the listener is rebuilt only when onSelectionChanged changes, so the
    // same selected state object must be passed on every recomposition.
    BusCheckBoxList(
        lazyConfig = lazyConfig,
        config = compoundConfig,
        options = items.toImmutableList(),
        selectedIndex = selected.value.toImmutableSet(),
        onOptionSelected = remember(onSelectionChanged) { SelectionToggleListener(onSelectionChanged, selected) },
    )
}
