/*
 * Shows a scrollable wheel of text rows that snaps to a centre slot and reports the item that
 * comes to rest there. DualTextWheelPicker places two TextWheelPicker columns side by side over
 * one highlight band. Each TextWheelPicker turns string lists into rows and maps indexes back to
 * strings, while WheelPicker does the scrolling. Inside WheelPicker, one effect snaps a stopped
 * list to the nearest row and another reports the index once it rests at offset zero. A third
 * scrolls to initialIndex while a shared flag holds back the report that this scroll would cause.
 */
package bus.ui.view

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import app.bus.theme.BusTheme
import app.extensions.toPx
import app.extensions.toDp
import kotlinx.collections.immutable.ImmutableList
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter

/**
 * Both columns get the same sizing and colours, so their slots line up with the single band drawn
 * by the Row, and each column reports only through its own callback.
 */
@Composable
fun DualTextWheelPicker(
    firstList: ImmutableList<String>,
    firstInitialIndex: Int,
    onFirstSelected: (index: Int, item: String) -> Unit,
    secondList: ImmutableList<String>,
    secondInitialIndex: Int,
    onSecondSelected: (index: Int, item: String) -> Unit,
    itemHeight: Dp = BusTheme.localTextSize.current.picker.lineHeight.toDp(),
    padding: Dp = 4.dp,
    visibleItems: Int = 7,
    selectedSize: TextUnit = BusTheme.localTextSize.current.picker.fontSize,
    unselectedSize: TextUnit = BusTheme.localTextSize.current.picker.fontSize,
    selectedColor: Color = BusTheme.localBusColors.current.selectedText,
    unselectedColor: Color = BusTheme.localBusColors.current.unselectedText,
    backgroundColor: Color = BusTheme.localBusColors.current.pickerBackground,
) {
    // The band's top is one slot (itemHeight plus padding on both sides) times visibleItems / 2
    // with integer division; with 7 visible items it starts after 3 slots and covers the fourth,
    // middle slot.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .drawBehind {
                // Highlight band behind the centre row
                drawRect(
                    color = backgroundColor,
                    topLeft = Offset(0f, (itemHeight + 2 * padding).toPx() * (visibleItems / 2)),
                    size = Size(size.width, (itemHeight + 2 * padding).toPx())
                )
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        TextWheelPicker(
            modifier = Modifier.weight(1f),
            itemHeight = itemHeight,
            padding = padding,
            visibleItems = visibleItems,
            selectedColor = selectedColor,
            selectedSize = selectedSize,
            unselectedColor = unselectedColor,
            unselectedSize = unselectedSize,
            initialIndex = firstInitialIndex,
            list = firstList,
            onListItemSelected = onFirstSelected
        )
        TextWheelPicker(
            modifier = Modifier.weight(1f),
            itemHeight = itemHeight,
            padding = padding,
            visibleItems = visibleItems,
            selectedColor = selectedColor,
            selectedSize = selectedSize,
            unselectedColor = unselectedColor,
            unselectedSize = unselectedSize,
            initialIndex = secondInitialIndex,
            list = secondList,
            onListItemSelected = onSecondSelected
        )

    }
}
/**
 * The slot height passed to WheelPicker includes padding on both sides, and the same height is set
 * on each Text, so each row fills its slot exactly.
 */
@Composable
fun TextWheelPicker(
    modifier: Modifier,
    itemHeight: Dp,
    padding: Dp,
    visibleItems: Int,
    selectedColor: Color,
    selectedSize: TextUnit,
    unselectedColor: Color,
    unselectedSize: TextUnit,
    initialIndex: Int,
    list: ImmutableList<String>,
    onListItemSelected: (index: Int, item: String) -> Unit
) {
    WheelPicker(
        modifier = modifier,
        itemHeight = itemHeight + 2 * padding,
        visibleItems = visibleItems,
        initialIndex = initialIndex,
        itemCount = list.size,
        onScrollFinish = {
            onListItemSelected(it, list[it])
        }
    ) { index, itemIsSelected ->
        val item = list[index]
        // itemIsSelected is true for the row whose index equals WheelPicker's initialIndex, so
        // that row gets the selected colour and size.
        val textColor = if (itemIsSelected) selectedColor else unselectedColor
        val textSize = if (itemIsSelected) selectedSize else unselectedSize
        Text(
            modifier = Modifier
                .fillMaxWidth()
                .height(itemHeight + 2 * padding)
                .padding(vertical = padding)
                .wrapContentHeight()
                .clickable {
                    // Tapping a row reports it at once, without scrolling the wheel to it.
                    onListItemSelected(index, list[index])
                },
            text = item,
            color = textColor,
            fontSize = textSize,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

}

/**
 * Because of the contentPadding below, an item resting at scroll offset zero sits in the middle
 * slot, so firstVisibleItemIndex is the centred item.
 */
@Composable
fun WheelPicker(
    modifier: Modifier = Modifier,
    initialIndex: Int,
    itemCount: Int,
    itemHeight: Dp,
    visibleItems: Int,
    onScrollFinish: (index: Int) -> Unit,
    content: @Composable BoxScope.(index: Int, itemIsSelected: Boolean) -> Unit
) {
    // Wrapping the callback in state lets the long-lived collector below call the latest callback
    // after recomposition without restarting.
    val currentOnScrollFinish = rememberUpdatedState(newValue = onScrollFinish)
    // This is half a slot in pixels, the threshold the snap effect uses to pick the nearer
    // neighbouring item.
    val centerOffset = itemHeight.toPx() / 2
    val listState: LazyListState = rememberLazyListState(
        initialFirstVisibleItemIndex = 0,
        initialFirstVisibleItemScrollOffset = 0,
    )
    // Set while scrolling programmatically to the initial index, so that scroll is not reported
    val ignoreFlag = rememberSaveable(initialIndex) { mutableStateOf(false) }
    // Reading these values during composition keys the snap effect, so it restarts each time
    // scrolling starts or stops and whenever the flag changes.
    val isScrollingByUser = listState.isScrollInProgress
    val ignoreUserScrollAfterLongNotScroll = ignoreFlag.getFlag()

    // Snap to the nearest item once scrolling stops
    LaunchedEffect(
        isScrollingByUser,
        ignoreUserScrollAfterLongNotScroll
    ) {
        if (!listState.isScrollInProgress
            && !(listState.firstVisibleItemScrollOffset == 0
                    && ignoreFlag.getFlag())
        ) {
            // With 40px slots the threshold is 20: an offset of 15 animates back to the current
            // item, 25 moves to the next one, and exactly 20 is left as it is. A list resting at
            // offset zero while the flag is set is skipped, so the initial scroll is not
            // disturbed.
            if (listState.firstVisibleItemScrollOffset < centerOffset) {
                listState.animateScrollToItem(index = listState.firstVisibleItemIndex)
            } else if (listState.firstVisibleItemScrollOffset > centerOffset) {
                listState.animateScrollToItem(index = listState.firstVisibleItemIndex + 1)
            }
        }
    }

    // Report the item once the list has come to rest on it; the initial idle state is skipped
    LaunchedEffect(
        key1 = listState
    ) {
        // drop(1) discards the idle state emitted when collection starts, so only stops that
        // follow a real scroll get through. A stop at a nonzero offset is filtered out, because
        // the snap effect moves the list to zero and this flow then emits again.
        snapshotFlow { listState.isScrollInProgress }
            .filter { isScrolling ->
                !isScrolling && listState.firstVisibleItemScrollOffset == 0
            }
            .drop(1)
            .collect {
                // The first rest after the initial-index scroll uses up the flag instead of
                // reporting, so callers are not told about their own initialIndex.
                if (ignoreFlag.getFlag()) {
                    ignoreFlag.setFlag(false)
                } else {
                    currentOnScrollFinish.getListener().invoke(listState.firstVisibleItemIndex)
                }
            }
    }

    LaunchedEffect(
        key1 = initialIndex
    ) {
        // The flag is set before the scroll begins, so the reporter above sees it when this scroll
        // comes to rest.
        ignoreFlag.setFlag(true)
        listState.animateScrollToItem(index = initialIndex, scrollOffset = visibleItems / 2)
    }

    // The height shows visibleItems slots. Top and bottom padding of visibleItems / 2 slots (3
    // when there are 7) lets the first and last items reach the middle slot.
    LazyColumn(
        modifier = modifier.height(itemHeight * visibleItems),
        contentPadding = PaddingValues(vertical = (itemHeight * (visibleItems / 2)), horizontal = 0.dp),
        state = listState,
    ) {
        items(
            count = itemCount,
            key = { index1 ->
                index1
            }
        ) { index ->
            Box(
                modifier = Modifier.height(itemHeight),
                contentAlignment = Alignment.Center
            ) {
                content(index, index == initialIndex)
            }
        }
    }
}

/**
 * These are thin inline accessors over State.value used by the effects above; reading through them
 * inside composition or snapshotFlow still registers the state read.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun State<Function1<Int, Unit>>.getListener() = value
@Suppress("NOTHING_TO_INLINE")
private inline fun MutableState<Boolean>.getFlag() = value
@Suppress("NOTHING_TO_INLINE")
private inline fun MutableState<Boolean>.setFlag(flag: Boolean) {
    value = flag
}
