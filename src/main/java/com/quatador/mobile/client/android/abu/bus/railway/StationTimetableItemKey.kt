/*
 * Lazy list key function that returns each entry's trainId, so item identity follows the train,
 * not its position.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import kotlinx.collections.immutable.ImmutableList
import railway.TimeTableEntry

internal class StationTimetableItemKey(
    private val items: ImmutableList<TimeTableEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = items[index].trainId
}
