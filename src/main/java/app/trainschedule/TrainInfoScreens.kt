/*
 * Builds a Compose train schedule screen from a nullable Result state. A null value shows a
 * loader, and a failure or a success without schedules shows TrainInfoEmptyView. Otherwise
 * TrainInfoDataView shows an optional expandable remark header, a column title row and a lazy list
 * that mixes schedule rows with embedded Android ad views. TrainInfoHeader measures its own text
 * layout to decide whether a rotating TrainInfoChevron toggle appears. The title row takes labels
 * and weights from ScheduleColumn entries, and schedule rows take their cell text from the same
 * entries.
 */
package app.trainschedule

import android.annotation.SuppressLint
import android.view.ViewGroup
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.api.NetworkMonitor
import app.bus.theme.BusTheme
import app.bus.theme.LocalBusColors as localBusColors
import app.bus.theme.LocalTextSize as localBusTypography
import app.bus.ui.BusBannerColumn
import app.bus.ui.BusMangoLoader
import bus.ui.actionbar.BusTopAppBar
import app.config.ScaffoldConfig
import app.res.ImageIds
import app.res.ResourceIds
import app.resources2.DrawableIds
import com.quatador.mobile.client.android.abu.bus.ui.view.EmptyViewContent

@Composable
fun TrainInfoChevron(
    isExpanded: Boolean,
    durationMillis: Int,
    paddingValues: PaddingValues
) {
    // Animates between 0 and 180 degrees over durationMillis each time isExpanded flips, so a
    // toggle mid-animation reverses smoothly from the current angle.
    val rotation by animateFloatAsState(
        targetValue = if (isExpanded) 180f else 0f,
        animationSpec = tween(durationMillis = durationMillis),
        label = "rotate"
    )
    // The content description follows the expanded state, so accessibility services hear the
    // current state rather than a fixed label.
    Image(
        painter = painterResource(id = DrawableIds.chevron),
        contentDescription = stringResource(
            id = if (isExpanded) ResourceIds.chevron_expanded_description else ResourceIds.chevron_collapsed_description
        ),
        modifier = Modifier
            .padding(paddingValues)
            .graphicsLayer {
                // Rotating about the X axis flips the image vertically, so at 180 degrees the
                // chevron points the opposite way without spinning in the plane.
                rotationX = rotation
            },
        colorFilter = ColorFilter.tint(localBusColors.current.icon_primary)
    )
}

@Composable
fun TrainInfoDataView(trainInfo: TrainInfoScreenData) {
    Column(
        Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // isBlank is true for empty or whitespace-only remarks, so those show no header at all.
        if (!trainInfo.remark.isBlank()) {
            TrainInfoHeader(trainInfo.remark)
        }

        // Uses the same 16dp horizontal, 0dp vertical padding as the schedule rows below, which
        // keeps headers over their cells.
        TrainScheduleTitleRow(PaddingValues(16.dp, 0.dp))

        Divider(
            color = localBusColors.current.single_line_primary,
            thickness = 1.dp
        )
        // Only visible items are composed, so ad views scrolled off screen are detached and
        // re-added as the list scrolls.
        LazyColumn {
            val listItems = trainInfo.listItems
            items(listItems.size) { index ->
                val item = listItems[index]
                when (item) {
                    is TrainScheduleItem -> {
                        TrainScheduleItemRow(
                            Modifier.padding(16.dp, 0.dp),
                            item
                        )
                    }
                    is AdListItem -> {
                        // The ad view may still be attached from an earlier composition
                        item.adView.let {
                            // Adding a View that already has a parent throws
                            // IllegalStateException, so the view is first detached from whatever
                            // container it was left in.
                            val parent = it.parent
                            if (parent is ViewGroup) {
                                parent.removeView(item.adView)
                            }
                        }
                        // The factory hands back the same adView instance every time, so the list
                        // item owns a single view that is reused across compositions.
                        AndroidView(
                            factory = {
                                item.adView
                            },
                            Modifier.padding(16.dp, 12.dp)
                        )
                    }
                }
                // Draws dividers only between items: for three items, dividers follow indexes 0
                // and 1 but not the last index 2.
                if (index != trainInfo.listItems.lastIndex) {
                    Divider(
                        Modifier.padding(16.dp, 0.dp),
                        color = localBusColors.current.single_line_primary,
                        thickness = 1.dp
                    )
                }
            }
        }
    }
}

/**
 * When isConnected is omitted, as both callers in TrainInfoScreen do, the default creates a
 * monitor and queries connectivity on each call.
 */
@Composable
fun TrainInfoEmptyView(
    isConnected: Boolean = NetworkMonitor.createMonitor().isConnected(),
    onRetryClicked: () -> Unit
) {
    val image = if (isConnected) {
        ImageIds.train_info_empty
    } else {
        ImageIds.train_info_offline
    }

    val title = if (isConnected) {
        stringResource(ResourceIds.train_info_empty_title)
    } else {
        stringResource(ResourceIds.train_info_offline_title)
    }

    val description = if (isConnected) {
        stringResource(ResourceIds.train_info_empty_description)
    } else {
        stringResource(ResourceIds.train_info_offline_description)
    }
    // Offline passes an empty action label, while onRetryClicked is still handed to
    // EmptyViewContent in both cases.
    val actionText = if (isConnected) {
        stringResource(ResourceIds.retry)
    } else {
        ""
    }
    EmptyViewContent(
        Modifier.fillMaxSize(),
        image,
        title,
        description,
        actionText,
        onRetryClicked
    )
}

/**
 * Collapsed text is limited to two lines; a tap switches to Int.MAX_VALUE lines, and
 * animateContentSize animates the height change over durationMillis.
 */
@Composable
fun TrainInfoHeader(text: String, durationMillis: Int = 400) {
    // Both flags are keyed on text, so new remark text resets the header to collapsed and measures
    // it again.
    var isExpandable by remember(text) {
        mutableStateOf(false)
    }
    var isHeaderExpanded by remember(text) {
        mutableStateOf(false)
    }
    // Keyed on isHeaderExpanded, so each toggle recomputes the line limit instead of keeping the
    // old value.
    var lines by remember(isHeaderExpanded) {
        mutableStateOf(if (isHeaderExpanded) Int.MAX_VALUE else 2)
    }
    Row(
        Modifier
            .background(MaterialTheme.colors.secondary)
            .animateContentSize(animationSpec = tween(durationMillis = durationMillis))
            .clickable {
                // Taps are ignored when the text fits in two lines, since there is nothing hidden
                // to reveal.
                if (isExpandable) {
                    isHeaderExpanded = !isHeaderExpanded
                }
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = text,
            Modifier
                .weight(
                    1f,
                    true
                )
                .padding(16.dp, 8.dp, 0.dp, 8.dp),
            color = localBusColors.current.headerText,
            fontSize = localBusTypography.current.body.fontSize,
            lineHeight = localBusTypography.current.body.lineHeight,
            overflow = TextOverflow.Ellipsis,
            maxLines = lines,
            onTextLayout = { textLayoutResult ->
                if (!isExpandable && !isHeaderExpanded) {
                    // Measured only while collapsed and not yet known to overflow. Once expanded,
                    // maxLines is unlimited and hasVisualOverflow would be false, so the guard
                    // keeps the flag from being cleared. Example: text wrapping to four lines
                    // under a two-line limit overflows, which sets isExpandable to true and shows
                    // the chevron.
                    isExpandable = textLayoutResult.hasVisualOverflow
                }
            }
        )
        if (isExpandable) {
            TrainInfoChevron(
                isExpanded = isHeaderExpanded,
                durationMillis = durationMillis,
                paddingValues = PaddingValues(8.dp, 16.dp, 16.dp, 16.dp)
            )
        } else {
            // The text has zero end padding, so this spacer supplies the 16dp right margin when no
            // chevron is shown.
            Spacer(modifier = Modifier.width(16.dp))
        }

    }
}

/**
 * Lint is suppressed because the content lambda ignores the padding Scaffold passes to it.
 */
@SuppressLint("UnusedMaterialScaffoldPaddingParameter")
@Composable
fun TrainInfoScreen(
    trainDataState: State<Result<TrainInfoScreenData>?>,
    onRetryClicked: () -> Unit
) {
    // Read once per recomposition; null means no result has arrived yet.
    val trainInfoScreenData = trainDataState.value
    BusTheme {
        Scaffold(
            topBar = {
                BusTopAppBar(
                    title = trainInfoScreenData?.getOrNull()?.let {
                        // The train's full name is used only for a successful result; loading and
                        // failure fall back to the generic title string.
                        it.fullName
                    } ?: stringResource(id = ResourceIds.train_info_title)
                )
            },
            content = {
                BusBannerColumn(
                    config = ScaffoldConfig()
                ) {
                    if (trainInfoScreenData == null) {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            BusMangoLoader()
                        }
                    } else if (trainInfoScreenData.isSuccess) {
                        // isSuccess was just checked, so getOrThrow returns the value here.
                        val trainInfo = trainInfoScreenData.getOrThrow()
                        if (!trainInfo.hasSchedules) {
                            TrainInfoEmptyView(onRetryClicked = onRetryClicked)
                        } else {
                            TrainInfoDataView(trainInfo)
                        }
                    } else {
                        // A failure shows the same empty view as an empty schedule; connectivity
                        // alone picks the offline or empty variant.
                        TrainInfoEmptyView(onRetryClicked = onRetryClicked)
                    }
                }
            }
        )
    }
}

@Composable
fun TrainScheduleItemRow(
    modifier: Modifier = Modifier,
    item: TrainScheduleItem
) {
    val context = LocalContext.current
    // Each column's textProvider turns the same schedule into its cell string, using the context
    // for resources.
    val station = ScheduleColumn.STATION_NAME.textProvider.invoke(context, item.schedule)
    val arrival = ScheduleColumn.ARRIVAL_TIME.textProvider.invoke(context, item.schedule)
    val departure = ScheduleColumn.DEPARTURE_TIME.textProvider.invoke(context, item.schedule)
    // Joins station, arrival and departure into one formatted description, which is passed to the
    // overload that takes plain strings.
    val contentDescription = context.getString(
        ResourceIds.train_schedule_row_description,
        station,
        arrival,
        departure
    )
    TrainScheduleItemRow(
        modifier,
        station,
        arrival,
        departure,
        contentDescription
    )
}

@Composable
fun TrainScheduleTitleRow(paddingValues: PaddingValues) {
    // One style shared by all three headers; includeFontPadding false drops the extra font padding
    // above and below the text.
    val textStyle = TextStyle(
        color = localBusColors.current.columnTitleText,
        fontSize = localBusTypography.current.body.fontSize,
        textAlign = TextAlign.Center,
        lineHeight = localBusTypography.current.body.lineHeight,
        platformStyle = PlatformTextStyle(
            includeFontPadding = false
        )
    )

    Row(
        Modifier.padding(paddingValues),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Each header's width comes from its column weight. For example, weights 2, 1 and 1 would
        // give the station header half the row and each time header a quarter.
        Text(
            text = stringResource(id = ScheduleColumn.STATION_NAME.labelRes),
            modifier = Modifier
                .weight(
                    ScheduleColumn.STATION_NAME.weight
                )
                .padding(4.dp),
            style = textStyle,
        )
        Text(
            text = stringResource(id = ScheduleColumn.ARRIVAL_TIME.labelRes),
            modifier = Modifier
                .weight(
                    ScheduleColumn.ARRIVAL_TIME.weight
                )
                .padding(4.dp),
            style = textStyle,
        )
        Text(
            text = stringResource(id = ScheduleColumn.DEPARTURE_TIME.labelRes),
            modifier = Modifier
                .weight(
                    ScheduleColumn.DEPARTURE_TIME.weight
                )
                .padding(4.dp),
            style = textStyle,
        )
    }
}
