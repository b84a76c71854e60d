/*
 * Shows a dialog in which the user reorders trackers by dragging a handle, and reports the
 * resulting order back as a list of original positions. showSortDialog wraps each tracker with its
 * starting index in a state list, and the drag state's move callback rearranges that list in
 * place. renderSortCell draws one row and attaches the long-press drag detector to its handle icon
 * only. When the dialog closes, the caller receives the original indices in their new order and
 * whether a button ended the dialog.
 */
package bus.tracker.sort

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatador.mobile.client.android.abu.bus.ui.view.BusDialog
import core.R
import ui.draggable.Draggable
import ui.draggable.DraggableListState
import ui.draggable.detectDraggableAfterLongPress
import ui.draggable.rememberDragDropListState
import kotlinx.collections.immutable.ImmutableList
import tracker.Tracker
import app.bus.theme.BusTheme
import tracker.R as TrackerR

/**
 * The result is a permutation of the input positions. For trackers A, B, C with C dragged to the
 * top, onDismiss receives [2, 0, 1].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun showSortDialog(
    originalTrackers: ImmutableList<Tracker>,
    onDismiss: (indices: List<Int>, isConfirm: Boolean) -> Unit
) {
    // remember has no keys, so the list is built once and then survives recomposition with the
    // user's ordering. A new originalTrackers passed later does not rebuild it.
    val sortableTrackerArray = remember {
        originalTrackers.mapIndexed { index, tracker ->
            SortableTrackerModel(tracker, index)
        }
            .toMutableStateList()
    }

    // removeAt returns the moved element, which is then inserted at the target slot. Moving from 2
    // to 0 on [0, 1, 2] takes out 2, leaving [0, 1], then inserts it at the front to give [2, 0,
    // 1].
    val dragDropListState = rememberDragDropListState(
        onMove = { from, to ->
            sortableTrackerArray.add(
                to, sortableTrackerArray.removeAt(from)
            )
        }
    )

    // The context is needed only to resolve the dialog's string resources.
    val context = LocalContext.current

    // isConfirm is derived solely from whether the dismiss callback received a non-null button
    // value. The indices are read at that moment, so they reflect the latest drag.
    BusDialog(
        title = context.getString(R.string.tracker_manager_sort_title),
        message = context.getString(R.string.tracker_manager_sort_message),
        positiveText = context.getString(R.string.tracker_manager_manage_edit_button),
        negativeText = "",
        dismissValue = null,
        onDismiss = { buttonClicked ->
            onDismiss(sortableTrackerArray.map { it.index }, buttonClicked != null)
        },
        content = { _, _, _, updateState ->
            updateState(Unit)
            LazyColumn(
                modifier = Modifier
                    .background(colorResource(id = R.color.colorImports))
                    .weight(1F, false),
                state = dragDropListState.listState
            ) {
                // The original index serves as the item key because it is unique and travels with
                // the tracker when it moves. This lets animateItem follow each row while the
                // positional index passed to Draggable changes.
                itemsIndexed(
                    items = sortableTrackerArray,
                    key = { _, tracker -> tracker.index }
                ) { index, item ->
                    Draggable(
                        dragDropListState = dragDropListState,
                        modifier = Modifier.animateItem(),
                        index = index
                    ) {
                        // The tracker's original index is passed as the drag key so that it
                        // matches the key the LazyColumn uses for this item.
                        renderSortCell(item.tracker, dragDropListState, item.index)
                    }
                }
            }
        }
    )
}

/**
 * Lays out the alias over the license plate, with a weighted spacer pushing the handle icon to the
 * row's end and a thin divider beneath. With no drag state, the icon is drawn without any gesture
 * handling.
 */
@Composable
private fun renderSortCell(
    tracker: Tracker,
    dragDropListState: DraggableListState? = null,
    itemKey: Any? = null
) {
    // The view is captured here so the drag-start callback can trigger haptic feedback.
    val localView = LocalView.current
    val title = tracker.alias
    val subtitle = tracker.licensePlate

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(id = R.color.colorDotsClose))
                    .padding(horizontal = 24.dp)
                    .heightIn(min = 48.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
                content = {
                    Column(
                        modifier = Modifier
                            .background(MaterialTheme.colors.surface),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                        content = {
                            Text(
                                modifier = Modifier.padding(
                                    top = 8.dp,
                                    bottom = 2.dp
                                ),
                                text = title,
                                color = BusTheme.localBusColors.current.text_primary,
                                fontSize = 20.sp
                            )

                            Text(
                                modifier = Modifier.padding(
                                    top = 2.dp,
                                    bottom = 8.dp
                                ),
                                text = subtitle,
                                color = BusTheme.localBusColors.current.text_secondary,
                                fontSize = 16.sp
                            )
                        }
                    )

                    Spacer(
                        modifier = Modifier
                            .weight(1F)
                            .fillMaxHeight()
                    )

                    // Only a cell inside a sortable list reacts to a long press drag
                    val modifier = if (dragDropListState != null) {
                        // Dragging begins only after a long press on the icon, and the device
                        // vibrates with the long-press pattern at that point.
                        Modifier.detectDraggableAfterLongPress(
                            state = dragDropListState,
                            key = itemKey,
                            onDragStart = {
                                localView.performHapticFeedback(
                                    HapticFeedbackConstants.LONG_PRESS
                                )
                            }
                        )
                    } else {
                        // The empty Modifier leaves the icon static while keeping the alignment
                        // call below identical in both cases.
                        Modifier
                    }

                    Icon(
                        modifier = modifier.align(Alignment.CenterVertically),
                        painter = painterResource(id = TrackerR.drawable.ic_dots_2h),
                        contentDescription = null,
                        tint = BusTheme.localBusColors.current.icon_primary
                    )
                }
            )
            Divider(thickness = 0.5.dp)
        }
    )
}
