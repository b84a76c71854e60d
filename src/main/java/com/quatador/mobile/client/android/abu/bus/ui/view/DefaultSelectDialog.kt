package com.quatador.mobile.client.android.abu.bus.ui.view

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.ImmutableSet

/**
 * A list of check boxes under a title and a description: the positive button reports the checked
 * positions, starting from [currentSelectOptionIds]; back and a tap outside report null.
 */
@Composable
fun defaultSelectDialog(
    title: String,
    description: String,
    positive: String,
    showDivider: Boolean,
    options: ImmutableList<String>,
    currentSelectOptionIds: ImmutableSet<Int>,
    onDismiss: (Set<Int>?) -> Unit
) {
    BusDialog<Set<Int>?>(title, positive, "", null, message = description, onDismiss = onDismiss) { _, titleElevation, _, updateState ->
        titleElevation(showDivider)
        val selected = remember {
            updateState(currentSelectOptionIds)
            mutableStateOf(currentSelectOptionIds)
        }
        DialogItemContent(rememberLazyListState(), title, description, options, updateState, selected)
    }
}
