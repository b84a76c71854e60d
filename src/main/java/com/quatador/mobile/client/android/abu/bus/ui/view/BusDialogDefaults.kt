package com.quatador.mobile.client.android.abu.bus.ui.view

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import bus.ui.view.BusRadioButtonList
import bus.ui.view.CompoundButtonConfig
import bus.ui.view.LazyColumnConfig
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import app.bus.theme.LocalBusColors as localBusColors

// Rows of a plain text list; a click on a row reports that row's index.
private class LazyColumnContent(
    private val list: ImmutableList<String>,
    private val onClick: (Int) -> Unit
) {
    /**
     * Rows are keyed by position, not by text, so duplicate strings still get distinct keys.
     */
    operator fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.itemsIndexed(
            items = list,
            key = { index, _ -> index }) { index, item ->
            val onItemClick = remember(onClick, index) { { onClick(index) } }
            Text(
                text = item,
                modifier = Modifier
                    .clickable(onClick = onItemClick)
                    .fillMaxWidth()
                    .padding(horizontal = horizontalPadding, vertical = 16.dp),
                color = localBusColors.current.listItemTextColor(),
                fontSize = 14.sp
            )
        }
    }
}

// Radio button list; a selection updates the state, then notifies the listeners.
private class DialogContent(
    private val scrollState: LazyListState,
    private val title: String,
    private val subtitle: String,
    private val items: ImmutableList<String>,
    private val onSelect: (Int) -> Unit,
    private val notifySecondary: Boolean,
    private val onSecondarySelect: (Int) -> Unit,
    private val selectedIndexState: MutableState<Int>
) {
    @Composable
    operator fun invoke() {
        BusRadioButtonList(
            LazyColumnConfig(
                scrollState = scrollState,
                contentPadding = getButtonPadding(title, subtitle),
            ),
            CompoundButtonConfig(verticalPadding),
            items.toImmutableList(),
            selectedIndexState.value,
            remember(onSelect, notifySecondary, onSecondarySelect) {
                {
                    // The state is written before any callback, so listeners reading it see the
                    // new index.
                    selectedIndexState.value = it
                    onSelect(selectedIndexState.value)
                    // The secondary listener runs only when notifySecondary is set, and always
                    // after onSelect.
                    if (notifySecondary) onSecondarySelect(selectedIndexState.value)
                }
            })
    }
}
