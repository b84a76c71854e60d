/*
 * Lets list items be reordered by long-press dragging. rememberDragDropListState makes one
 * DraggableListState per composition; the long-press modifier passes drag start, movement and end
 * or cancel into that state, and Draggable reads it back to shift and raise the item being
 * dragged.
 */
package ui.draggable

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import app.extensions.toPx

@Composable
fun Draggable(
    dragDropListState: DraggableListState,
    modifier: Modifier = Modifier,
    index: Int? = null,
    content: @Composable BoxScope.(Boolean) -> Unit
) {
    val isDragging = dragDropListState.targetIndex == index
    // Only the item being dragged is shifted by the drag offset.
    val itemDragOffset = dragDropListState.calculateItemOffsetDelta().takeIf { isDragging } ?: 0f
    Box(
        modifier = if (isDragging) {
            Modifier
                .graphicsLayer { translationY = itemDragOffset }
                .zIndex(1f)
        } else {
            // Items not being dragged keep the caller's modifier and sit at zIndex 0, below the
            // lifted item.
            modifier.zIndex(0f)
        }
    ) {
        content(isDragging)
    }
}

/**
 * The pointerInput key is Unit, so the detector keeps the state, key and onDragStart from its
 * first composition. Both end and cancel call reset.
 */
fun Modifier.detectDraggableAfterLongPress(
    state: DraggableListState,
    key: Any?,
    onDragStart: () -> Unit
): Modifier = this then Modifier.pointerInput(Unit) {
    detectDragGesturesAfterLongPress(
        onDragStart = {
            onDragStart()
            state.onDragStart(key)
        },
        onDragEnd = { state.reset() },
        onDragCancel = { state.reset() },
        onDrag = { change, drag ->
            state.onDrag(drag)
            change.consume()
        }
    )
}

@Composable
fun rememberDragDropListState(
    state: LazyListState = rememberLazyListState(),
    onMove: (Int, Int) -> Unit
): DraggableListState {
    val coroutineScope = rememberCoroutineScope()
    // The 20 dp cap is turned into pixels for the current density.
    val scrollThreshold = 20.dp.toPx()
    // With no keys, the state is built once, and later values of state or onMove are not used.
    return remember {
        DraggableListState(
            listState = state,
            scope = coroutineScope,
            maxScrollPerFrame = scrollThreshold,
            onMove = onMove
        )
    }
}
