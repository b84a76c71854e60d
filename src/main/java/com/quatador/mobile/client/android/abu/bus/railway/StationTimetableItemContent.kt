/*
 * Composable that renders one index of a lazy timetable list. It derives the train's status from
 * the selected index, the departure time and the current time, draws the row, and may then append
 * dividers and a shared ad view. The ad goes after the row whose status is Latest, or after the
 * last row when selectedIndex is -1.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import railway.TimeTableEntry
import railway.TypeInfo
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import android.view.ViewGroup
import app.bus.theme.LocalBusColors
import app.railway.ui2.TrainStatus
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.ImmutableMap

internal class StationTimetableItemContent(
    private val selectedIndex: Int,
    private val items: ImmutableList<TimeTableEntry>,
    private val time: Long,
    private val typeMap: ImmutableMap<String, TypeInfo>,
    private val isEnabled: Boolean,
    private val padding: PaddingValues,
    private val onClick: (TimeTableEntry) -> Unit,
    private val ad: TimeTableViewModel.TrainTimetableAd?
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun LazyItemScope.invoke(index: Int) {
        val status = getTrainStatus(selectedIndex, index, items[index].departureTime, time)

        stationTimetableItemRow(
            item = items[index],
            status = status,
            typeMap = typeMap,
            isEnabled = isEnabled,
            padding = padding,
            onClick = { onClick(items[index]) },
        )

        // This check is separate from the trailing divider below, so for index 3 of 10 with status
        // Latest the output is divider, ad, then the regular divider.
        if (status == TrainStatus.Latest && ad != null) {
            Divider(
                modifier = Modifier.padding(padding),
                color = LocalBusColors.current.single_line_primary,
                thickness = 1.dp,
            )

            // factory runs only when this AndroidView enters composition, so the ad view is
            // reattached once per insertion and not on every recomposition.
            AndroidView(
                factory = {
                    // The ad view is shared, so detach it from any previous parent first.
                    val group = ad.adView.parent as? ViewGroup
                    group?.removeView(ad.adView)
                    ad.adView
                },
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            )
        }

        // Every row except the last gets a bottom divider; the last row may host the ad instead.
        if (index != items.lastIndex) {
            Divider(
                modifier = Modifier.padding(padding),
                color = LocalBusColors.current.single_line_primary,
                thickness = 1.dp,
            )
        } else if (selectedIndex == -1 && ad != null) {
            Divider(
                modifier = Modifier.padding(padding),
                color = LocalBusColors.current.single_line_primary,
                thickness = 1.dp,
            )

            AndroidView(
                factory = {
                    val group = ad.adView.parent as? ViewGroup
                    group?.removeView(ad.adView)
                    ad.adView
                },
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            )
        }
    }
}
