/*
 * Lays out train search results as Compose rows and builds their TalkBack text. The row columns
 * and the spoken description both use departureText and delayText, so the screen and the
 * description show time and delay the same way. When its page becomes current, the list scrolls to
 * the first train in state Latest. It also places the ad relative to that same index.
 */
package app.railway.ui2

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.bus.theme.LocalBusColors
import app.bus.theme.LocalTextSize
import app.functions.OneArgFunction
import app.functions.TwoArgFunction
import app.railway.model.Train
import app.res.R
import com.quatador.mobile.client.android.abu.bus.railway.TrainScheduleResultViewModel.TrainsTab.TrainData
import com.quatador.mobile.client.android.abu.bus.railway.TrainScheduleResultViewModel.TrainsTab.TrainDataAd
import kotlinx.collections.immutable.ImmutableList
import railwayview.drawTrainStatus

/**
 * The trains of one result tab: number, departure and delay (once the live board has answered)
 * and the amenities; the ad follows the next train to leave. The page opens at that train once.
 */
@Composable
fun TrainList(
    trains: ImmutableList<TrainData>,
    isTrainAmenityEnabled: Boolean,
    expanded: Boolean,
    isCurrentPage: Boolean,
    resetSelectionCallback: () -> Unit,
    onTrainClicked: (Train) -> Unit,
    ad: TrainDataAd?,
    isFirstPollingFinished: Boolean
) {
    val context = LocalContext.current
    val colors = LocalBusColors.current
    val colorScheme = MaterialTheme.colors
    val listState = rememberLazyListState()
    // Index of the first Latest train, or -1 when there is none; both the scroll and the ad
    // placement depend on it. For example, the states Passed, Passed, Latest, Normal give 2.
    val latest = trains.indexOfFirst { it.state == TrainStatus.Latest }
    val onSelect = object : OneArgFunction<Train, Unit> {
        override fun invoke(p1: Train) = onTrainClicked(p1)
    }
    // The effect is keyed on isCurrentPage and latest, so it runs again when this page becomes
    // current or the next train changes. expanded is read but is not a key, so a change to it
    // alone does not rerun the effect.
    LaunchedEffect(isCurrentPage, latest) {
        if (expanded && isCurrentPage && latest >= 0) {
            listState.scrollToItem(latest)
            // resetSelectionCallback runs only after a scroll has happened. With no Latest train,
            // or on a collapsed or background page, neither happens.
            resetSelectionCallback()
        }
    }
    // The cast is unchecked and generics are erased, so it is not verified at run time. keys(it)!!
    // below throws NullPointerException if the mapper yields null for an index.
    @Suppress("UNCHECKED_CAST")
    val keys = IndexedItemMapper(IndexLabelFunction as TwoArgFunction<Int, Any?, Any?>, trains)
    LazyColumn(state = listState) {
        items(trains.size, key = { keys(it)!! }, contentType = { ListIndexAccessor(trains)(it) }) { index ->
            val trainData = trains[index]
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { TrainSelectionAction(onSelect, trainData)() }
                    .drawWithContent {
                        // Drawing the content first puts the status marking on top of the row.
                        // Because this modifier comes before padding, it draws over the whole row,
                        // padding included.
                        drawContent()
                        drawTrainStatus(trainData.state, colors, colorScheme)
                    }
                    .padding(horizontal = 16.dp, vertical = 12.dp)
                    .clearAndSetSemantics { ContentDescriptionSemantics(trainData, context, isTrainAmenityEnabled)(this) },
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Every column has weight 1f, so each takes a quarter of the row when amenities
                // are shown and a third when they are not.
                val textSize = LocalTextSize.current.listItem
                Text(trainData.train.number, Modifier.weight(1f), colors.text_primary, textSize.fontSize, lineHeight = textSize.lineHeight)
                Text(departureText(trainData.train), Modifier.weight(1f), colors.text_primary, textSize.fontSize, lineHeight = textSize.lineHeight)
                // Until the first live-board poll has finished, the delay column stays blank even
                // for trains whose delay is set.
                Text(
                    if (isFirstPollingFinished) delayText(trainData.train, context) else "",
                    Modifier.weight(1f),
                    colors.accent,
                    textSize.fontSize,
                    lineHeight = textSize.lineHeight
                )
                if (isTrainAmenityEnabled) {
                    TrainCapabilities(Modifier.weight(1f), trainData.train)
                }
            }
            // The ad follows the Latest row, or the last row when no train is Latest. For example,
            // with 5 trains and latest 2 it sits after index 2; with latest -1 it sits after index
            // 4.
            if (ad != null && (index == latest || (latest == -1 && index == trains.lastIndex))) {
                AndroidView(factory = { AdViewAttacher(ad)(it) }, modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp))
            }
            // There is no divider after the last row. Because the divider comes after the ad, an
            // ad sits between its row and that row's divider.
            if (index != trains.lastIndex) {
                Divider(color = colors.single_line_primary, thickness = 1.dp)
            }
        }
    }
}

/** "HH:mm" of the departure, which reads "yyyy-MM-ddTHH:mm". */
private fun departureText(train: Train): String = train.departureTime.substringAfter('T')

/** Minutes late from the live board; a train on time shows nothing. */
private fun delayText(train: Train, context: Context): String =
    if (train.delay > 0) context.getString(R.string.train_delay_minutes, train.delay) else ""

/** What TalkBack reads for a train: number, departure and delay, and with detailed its amenities. */
fun trainDescription(train: Train, context: Context, detailed: Boolean): String {
    // For a train with delay 0 or less, delayText gives an empty string, so the format receives an
    // empty argument in that slot.
    val description = context.getString(R.string.train_result_item_description, train.number, departureText(train), delayText(train, context))
    if (!detailed) return description
    // Appends the label of each enabled capability after the base description, joined with single
    // spaces.
    return (listOf(description) + train.enabledCapabilities.map { context.getString(it.labelRes) }).joinToString(" ")
}
