package bus.tracker.sort

import tracker.Tracker

/**
 * Tracker Sort 前置資料.
 */
internal data class SortableTrackerModel(
    val tracker: Tracker,
    /**
     * 原始排序順序.
     */
    val index: Int
)
