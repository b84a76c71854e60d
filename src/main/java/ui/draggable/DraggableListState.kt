package ui.draggable

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.geometry.Offset

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sign

@Stable
class DraggableListState(
    val listState: LazyListState,
    private val scope: CoroutineScope,
    val maxScrollPerFrame: Float,
    private val onMove: (Int, Int) -> Unit,
) {

    companion object {
        /**
         * Easing function that starts quickly and slows down towards the end.
         */
        private val easeOutQuart = { x: Float ->
            val oneMinusX = 1f - x
            1f - oneMinusX * oneMinusX * oneMinusX * oneMinusX
        }

        /**
         * Easing function that accelerates towards the end.
         */
        private val easeInQuint = { x: Float -> x * x * x * x * x }
    }

    private val draggedItem = mutableStateOf<LazyListItemInfo?>(null)

    var targetIndex by mutableStateOf<Int?>(null)

    private var autoScrollJob: Job? = null

    private val dragOffset = mutableStateOf(0f)

    private fun startAutoScroll(delta: Float) {
        if (delta == 0f) {
            stopAutoScroll()
        } else {
            // A job that is already running recomputes its delta every frame, so a new delta is
            // not needed and no second job is started.
            if (autoScrollJob?.isActive == true) return
            autoScrollJob = scope.launch {
                // Store the initial scroll delta.
                var scrollDeltaHolder = delta
                // Zero marks that no frame has been seen yet. The start time is never updated
                // afterwards, so each difference is the time since scrolling began.
                var previousFrameTimestampMillis = 0L
                // Continue scrolling until there's no scroll delta.
                while (scrollDeltaHolder != 0f && autoScrollJob?.isActive == true) {
                    withFrameMillis { frameTimestampMillis ->
                        if (previousFrameTimestampMillis == 0L) {
                            // The first frame only records the start time.
                            previousFrameTimestampMillis = frameTimestampMillis
                        } else {
                            scrollDeltaHolder = scrollDeltaForFrame(
                                frameTimestampMillis - previousFrameTimestampMillis,
                                maxScrollPerFrame
                            )
                        }
                    }
                    // On the first frame this applies the initial delta unchanged. Later frames
                    // use the recomputed one, and the loop ends once it is zero.
                    listState.scrollBy(scrollDeltaHolder)
                }
            }
        }
    }

    /**
     * Returns the scroll delta which should be applied to the scrollable surface given the
     * timing information.
     *
     * @param timeDiff the time elapsed since auto-scrolling started in milliseconds.
     * @param maxScrollDelta the largest scroll delta that should happen
     */
    private fun scrollDeltaForFrame(timeDiff: Long, maxScrollDelta: Float): Float {
        // the item currently at the target index
        val targetItem: LazyListItemInfo? = findTargetItem()

        if (targetItem == null)
            // Returning zero while the target is off screen ends the auto-scroll loop.
            return 0f
        else {
            val targetItemOffsetTop = targetItem.offset + calculateItemOffsetDelta()
            val targetItemOffsetBottom = targetItemOffsetTop + targetItem.size
            val maxScrollingForFrame = when {
                // This is how far the target's bottom extends past the viewport end when dragging
                // down. It is never negative, so it is zero while the item still fits.
                dragOffset.value > 0f -> (targetItemOffsetBottom - listState.layoutInfo.viewportEndOffset)
                    .coerceAtLeast(0f)
                dragOffset.value < 0f -> (targetItemOffsetTop - listState.layoutInfo.viewportStartOffset)
                    .coerceAtMost(0f)
                else -> 0f
            }

            return computeScrollAmount(
                (targetItemOffsetBottom - targetItemOffsetTop).toInt(),
                maxScrollingForFrame,
                timeDiff,
                maxScrollDelta
            )
        }
    }

    private fun stopAutoScroll() {
        autoScrollJob?.cancel()
        autoScrollJob = null
    }

    private fun findAdjacentItem(currentSource: LazyListItemInfo?, itemOffset: Int): LazyListItemInfo? {
        val layoutInfo = listState.layoutInfo

        if (layoutInfo.visibleItemsInfo.isNullOrEmpty()) return null
        if (currentSource == null)
            return when (targetIndex) {
                null -> null
                else -> layoutInfo.visibleItemsInfo.first()
            }

        var item: LazyListItemInfo? = null
        val delta = itemOffset - currentSource.offset
        var prevDiff = Int.MAX_VALUE // smaller = more likely it the next element

        // check if we're going down direction
        if (delta > 0) {
            // check items below
            val bottomOfDraggedItem = itemOffset + currentSource.size
            val bottomOfSourceElement = currentSource.offset + currentSource.size
            for (element in layoutInfo.visibleItemsInfo) {
                // Only items whose bottom lies below the source's bottom and above the dragged
                // bottom count. The nearest such item wins.
                if (element.offset + element.size > bottomOfSourceElement) {
                    val diff = element.offset + element.size - bottomOfDraggedItem
                    if (diff < 0) {
                        val absDiff = abs(diff)
                        if (absDiff < prevDiff) {
                            prevDiff = absDiff
                            item = element
                        }
                    }
                }
            }
        } else {
            // check items above
            for (element in layoutInfo.visibleItemsInfo) {
                // Only items starting above the source whose top the dragged top has passed count.
                // The one closest to the dragged top wins.
                if (element.offset < currentSource.offset) {
                    val diff = itemOffset - element.offset
                    if (diff < 0) {
                        val absDiff = abs(diff)
                        if (absDiff < prevDiff) {
                            prevDiff = absDiff
                            item = element
                        }
                    }
                }
            }
        }

        return item
    }


    private fun findTargetItem(): LazyListItemInfo? {
        val layoutInfo = listState.layoutInfo

        return layoutInfo.visibleItemsInfo.firstOrNull() {
            it.index == targetIndex
        }
    }


    fun calculateItemOffsetDelta(): Float {
        val t = findTargetItem()
        // The dragged item's start offset plus the accumulated drag, minus where the target now
        // sits. For example, 200 + 150 - 300 = 50 px of shift.
        return if (t != null) (draggedItem.value?.offset ?: 0) + dragOffset.value - t.offset
        else 0f
    }

    /**
     * Takes the [maxScrollDelta], which is the amount of pixels that would cause the list to
     * fully stretch over the duration of a frame, and a [delta], which is the amount of
     * overscroll/underscroll in pixels as a result of the requested drag delta for the given frame.
     * Based on this information, we calculate an easing curve of the factor by which to scroll the
     * item list.
     *
     * @param maxScrollDelta the maximum amount scrolled in a frame at the current scale for the
     * component length
     * @param delta The requested drag delta for a single frame.
     */
    private fun computeScrollAmount(
        componentLength: Int,
        delta: Float,
        timeDiff: Long,
        maxScrollDelta: Float
    ): Float {
        if (delta == 0f) {
            return 0f
        }

        // With componentLength 100 and delta 50, consumedPct is 0.5 and easeOutQuart gives 0.9375,
        // so a maxScrollDelta of 20 yields 18.75. A componentLength of zero gives Infinity here,
        // which min clamps to 1.
        val consumedPct = abs(delta * 1f / componentLength)

        val easedPct = easeOutQuart(min(1f, consumedPct))
        val easedScrollDelta = maxScrollDelta * sign(delta) * easedPct

        // How much of the max scroll have we dragged so far?
        val dragWeight = when (timeDiff) {
            // Don't support durations > 1.5s
            in 1500..Long.MAX_VALUE -> 1f
            else -> timeDiff.toFloat() / 1500L
        }

        // At 750 ms dragWeight is 0.5 and easeInQuint gives 0.03125, so 18.75 becomes about 0.59.
        // At 0 ms the product is 0, which the fallback below turns into ±1.
        val acceleratedScrollDelta = easedScrollDelta * easeInQuint(dragWeight)

        // Make sure that whatever the scroll easing dictates, items are scrolled a minimum of
        // 1 pixel in the scroll direction
        return when (acceleratedScrollDelta) {
            0f -> when {
                delta > 0f -> 1f
                else -> -1f
            }
            else -> acceleratedScrollDelta
        }
    }

    fun onDrag(offset: Offset) {
        dragOffset.value += offset.y

        findTargetItem()?.let { current ->
            val currentOverlap: Float =
                (current.offset + calculateItemOffsetDelta())

            findAdjacentItem(current, currentOverlap.toInt())?.also { targetElement ->
                // dragging item will not scroll the list.
                if (targetElement.index != listState.firstVisibleItemIndex && current.index != listState.firstVisibleItemIndex)
                    onMove(current.index, targetElement.index)
                else {
                    // moving items will also scroll the list
                    scope.launch {
                        onMove(current.index, targetElement.index)
                        listState.scrollToItem(
                            listState.firstVisibleItemIndex,
                            listState.firstVisibleItemScrollOffset
                        )
                    }
                }

                // The target follows the moved item so the next lookup finds it at its new index.
                targetIndex = targetElement.index

            }

            // someone is dragging the item to the upper or bottom part
            val scroll = scrollDeltaForFrame(0L, maxScrollPerFrame)
            if (scroll != 0f)
                startAutoScroll(scroll)
        }
    }

    fun reset() {
        dragOffset.value = 0f
        draggedItem.value = null
        targetIndex = null
        // Cancelling the job here stops the loop from scrolling after the drag ends.
        stopAutoScroll()
    }

    fun onDragStart(key: Any?) {
        // If no visible item has this key, both stay null and onDrag does nothing.
        this.draggedItem.value = listState.layoutInfo.visibleItemsInfo.find { item ->
            item?.key == key
        }
        this.targetIndex = this.draggedItem.value?.index
    }

    /**
     * This is computed from the constructor values only, and the drag state is ignored, which
     * keeps it consistent with equals.
     */
    override fun hashCode(): Int {
        var result = listState.hashCode()
        result = 31 * result + scope.hashCode()
        result = 31 * result + maxScrollPerFrame.hashCode()
        result = 31 * result + onMove.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is DraggableListState) return false

        if (listState != other.listState) return false
        if (scope != other.scope) return false
        // Float compareTo treats NaN as equal to itself and 0.0 as different from -0.0.
        if (maxScrollPerFrame.compareTo(other.maxScrollPerFrame) != 0) return false
        if (onMove != other.onMove) return false

        return true
    }

    override fun toString(): String {
        return "StockDraggableListState(listState=$listState, scope=$scope, maxScrollPerFrame=$maxScrollPerFrame, onMove=$onMove)"
    }

}
