/*
 * Builds a Compose screen that shows departures from one railway station, split into two
 * directions. StationTimetableScreen waits for a user location and drops high speed rail regions
 * and stations from the railway data. It selects the nearest remaining station and reports every
 * selection through a callback, so the caller can deliver the matching timetable result. Once that
 * result arrives, a two-page pager shows one list per direction. Each row is coloured by train
 * type and marked passed, latest or normal against a timestamp captured once. Each list scrolls to
 * its current train once per station, result and time.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import android.annotation.SuppressLint
import android.location.Location
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import bus.ui.actionbar.BusTopAppBar
import bus.ui.view.AutoSizingText
import com.quatador.mobile.client.android.abu.bus.railway.TimeTableViewModel.StationTimetable
import com.quatador.mobile.client.android.abu.bus.railway.TimeTableViewModel.TrainTimetableAd
import com.quatador.mobile.client.android.abu.bus.ui.view.EmptyViewContent
import icons.R as IconsR
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.ImmutableMap
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toImmutableList
import kotlinx.collections.immutable.toImmutableMap
import location.UserIdentity
import railway.Station
import railway.TimeTableEntry
import railway.TypeInfo
import railway.RailwayData
import railway.TrainMatchCriterion
import app.railway.ui2.TrainStatus
import app.trainschedule.TrainInfoEmptyView
import railwayview.drawTrainStatus
import resources.R
import app.settings.SettingsHelper
import app.bus.theme.BusFontSize as BusTextSizes
import app.bus.theme.BusTheme
import app.bus.theme.BusTypography.fontFamily as DigitFontFamily
import app.bus.theme.LocalBusColors
import app.bus.theme.LocalTextSize as LocalBusTextSizes
import app.bus.theme.LocalTextStyles as LocalBusTypography
import app.bus.theme.FontSize as TextSizeSpec
import app.bus.theme.textDpToSp as fixedSp
import app.railway.ui.StationDialog
import app.railway.ui.TrainNameText
import app.bus.ui.BusMangoLoader
import app.bus.ui.ComposeTabLayout
import app.bus.ui.IndicatorStyle
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * App bar action that fills the bar's height and pairs a bold label with a 12dp picker icon, both
 * tinted with the action text colour; the unbounded ripple lets the touch feedback spread past the
 * row's bounds.
 */
@Composable
fun StationPickerAction(onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxHeight()
            .padding(horizontal = 12.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = ripple(bounded = false),
                onClick = onClick,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Normal and Large settings use the medium size and Huge uses the compact one, so the
        // label stays inside the bar at every setting.
        val textSize = actionTextSize(LocalBusTextSizes.current)
        Text(
            text = stringResource(R.string.station_picker_action),
            modifier = Modifier
                .wrapContentSize()
                .padding(end = 4.dp),
            color = LocalBusColors.current.actionText,
            fontSize = textSize.fontSize,
            fontWeight = FontWeight.Bold,
            lineHeight = textSize.lineHeight,
        )
        // The icon's content description repeats the label string, so the action is announced the
        // same way whether the text or the icon is focused.
        Icon(
            painter = painterResource(id = IconsR.drawable.ic_station_picker),
            contentDescription = stringResource(id = R.string.station_picker_action),
            modifier = Modifier
                .width(12.dp)
                .height(12.dp),
            tint = LocalBusColors.current.actionText,
        )
    }
}

@Composable
private fun StationTimetableAppBar(
    stationName: String?,
    showStationName: Boolean,
    shouldShowStationPicker: Boolean,
    onStationPickerClicked: () -> Unit,
) {
    // With name "X" and showStationName true, the formatted title resource wraps "X"; with
    // showStationName false the bare "X" is shown; with no name the default title is used whatever
    // the flag says.
    val title = if (stationName != null && showStationName) {
        stringResource(R.string.station_timetable_title_format, stationName)
    } else {
        stationName ?: stringResource(R.string.station_timetable_default_title)
    }

    BusTopAppBar(
        title = title,
        actions = {
            if (shouldShowStationPicker) {
                // The action is composed only while the caller allows picking, so a tap can never
                // open a dialog that has no data to list.
                StationPickerAction(onStationPickerClicked)
            }
        },
    )
}

/**
 * One direction's list: a header row, a divider, and a lazy list of departures that jumps once to
 * the current train and then reports it through onLanded.
 */
@Composable
fun StationTimetableDataPage(
    timetables: ImmutableList<TimeTableEntry>,
    currentTrainIndex: Int,
    time: Long,
    typeMap: ImmutableMap<String, TypeInfo>,
    isNationWide: Boolean,
    onItemRowClicked: (TimeTableEntry) -> Unit,
    hasScrolledToCurrent: Boolean,
    onLanded: () -> Unit,
    direction: TrainTimetableAd?,
) {
    // rememberUpdatedState lets the effect below call the newest onLanded lambda without
    // restarting when only the lambda's identity changes between recompositions.
    val currentOnLanded by rememberUpdatedState(onLanded)
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header uses the same TrainMatchCriterion weights as each item row, so the column
        // titles line up over the row contents.
        StationTimetableTitleRow(PaddingValues(horizontal = 16.dp))
        Divider(
            color = LocalBusColors.current.single_line_primary,
            thickness = 1.dp,
        )
        val listState = rememberLazyListState()
        LazyColumn(
            state = listState,
        ) {
            val paddingValues = PaddingValues(horizontal = 16.dp)
            // The train number (code) is the item key, so it must be unique within one direction's list.
            // LazyColumn rejects duplicate keys.
            items(timetables.size, key = { index -> timetables[index].code }) { index ->
                val timetable = timetables[index]
                // Each row's status comes from getTrainStatus with its own index and departure
                // time, compared against the screen-wide timestamp.
                StationTimetableItemRow(
                    timetable = timetable,
                    state = getTrainStatus(currentTrainIndex, index, timetable.departureTime, time),
                    typeMap = typeMap,
                    isNationwide = isNationWide,
                    paddingValues = paddingValues,
                    onClick = { onItemRowClicked(timetable) },
                )
            }
        }
        // The effect restarts whenever the flag, list, current index or time changes. A negative
        // index means there is no current train, and the list stays at the top. Calling onLanded
        // after the scroll sets the page's flag, so swiping back to this page does not jump again.
        LaunchedEffect(hasScrolledToCurrent, timetables, currentTrainIndex, time) {
            if (!hasScrolledToCurrent && currentTrainIndex >= 0) {
                listState.scrollToItem(currentTrainIndex)
                currentOnLanded()
            }
        }
    }
}

/**
 * Shown in place of the list when a direction has no departures, filling the whole page.
 */
@Composable
fun StationTimetableEmptyPage() {
    EmptyViewContent(
        modifier = Modifier
            .fillMaxSize(),
        imageRes = R.drawable.img_timetable_empty,
        title = stringResource(R.string.station_timetable_empty),
    )
}

/**
 * One departure row: number with line label, train type name, terminal station and departure time,
 * with a status overlay and a single combined accessibility description.
 */
@Composable
fun StationTimetableItemRow(
    timetable: TimeTableEntry,
    state: TrainStatus,
    typeMap: ImmutableMap<String, TypeInfo>,
    isNationwide: Boolean,
    paddingValues: PaddingValues,
    onClick: () -> Unit,
) {
    val colors = LocalBusColors.current
    val colorScheme = MaterialTheme.colors
    val context = LocalContext.current
    // The line label from the parsed description is appended straight to the train number; for
    // example, code "123" with label "A" would give "123A", and a null label leaves "123".
    val numberSuffix = TrainHelper.parseTimetableDescription(
        timetable,
        TrainHelper.getLabels(LocalContext.current, isNationwide),
    ).lineLabel
    val trainNumAndType = if (numberSuffix != null) timetable.code + numberSuffix else timetable.code
    // The train type is looked up in typeMap, and the default train type string is passed as the
    // fallback argument.
    val trainName = TrainHelper.getMappedValue(
        typeMap,
        timetable.type,
        StringIdentity,
        stringResource(R.string.train_type_default),
    )
    // Parsed with the same labels as the line label above; only the terminal station is taken from
    // this result.
    val departStation = TrainHelper.parseTimetableDescription(
        timetable,
        TrainHelper.getLabels(context, isNationwide),
    ).terminalStation
    // The pattern comes from resources, and SimpleDateFormat applies the device's default locale
    // and time zone to the epoch milliseconds.
    val departTime = SimpleDateFormat(stringResource(R.string.departure_time_pattern), Locale.getDefault())
        .format(Date(timetable.departureTime))
    // The type colour comes from typeMap as an ARGB int, with the theme's default train colour
    // passed as the fallback, then wrapped back into a Compose Color.
    val color = Color(
        TrainHelper.getColor(
            typeMap,
            timetable.type,
            LocalBusColors.current.train_default.toArgb(),
        ),
    )
    Row(
        modifier = Modifier
            .clickable { onClick() }
            .drawWithContent {
                // The content is drawn first so that the status decoration is painted over the row
                // rather than hidden beneath it.
                drawContent()
                drawTrainStatus(state, colors, colorScheme)
            }
            .padding(paddingValues)
            .clearAndSetSemantics {
                contentDescription =
                    context.getString(
                        R.string.station_timetable_item_description,
                        trainNumAndType,
                        trainName,
                        departStation,
                        departTime,
                    )
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weights come from the same TrainMatchCriterion entries as the header, keeping each cell
        // under its title.
        StationTimetableTrainNumberAndType(
            code = trainNumAndType,
            name = trainName,
            trainColor = color,
            weight = TrainMatchCriterion.TRAIN_NUMBER_AND_TYPE.weight,
            paddingValues = PaddingValues(horizontal = 4.dp, vertical = 12.dp),
        )
        Text(
            text = departStation,
            modifier = Modifier
                .weight(TrainMatchCriterion.TERMINAL_STATION.weight)
                .padding(horizontal = 4.dp, vertical = 8.dp),
            style = LocalBusTypography.current.body.copy(
                color = LocalBusColors.current.text_primary,
                fontSize = LocalBusTextSizes.current.regular.fontSize,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
                lineHeight = LocalBusTextSizes.current.regular.lineHeight,
                platformStyle = PlatformTextStyle(includeFontPadding = true),
            ),
        )
        // The time is limited to one line with the regular size as its ceiling, so a long
        // formatted time shrinks instead of wrapping.
        AutoSizingText(
            text = departTime,
            modifier = Modifier
                .weight(TrainMatchCriterion.DEPARTURE_TIME.weight)
                .padding(horizontal = 4.dp, vertical = 8.dp),
            maxFontSize = LocalBusTextSizes.current.regular.fontSize,
            style = LocalBusTypography.current.body.copy(
                color = LocalBusColors.current.text_primary,
                fontWeight = FontWeight.Normal,
                fontFamily = DigitFontFamily,
                textAlign = TextAlign.Center,
                lineHeight = LocalBusTextSizes.current.regular.lineHeight,
                platformStyle = PlatformTextStyle(includeFontPadding = true),
            ),
            singleLine = true,
        )
    }
}

/**
 * Full-size box that centres the loading animation; used while location, railway data or the
 * timetable is pending.
 */
@Composable
fun StationTimetableLoader() {
    Box(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        BusMangoLoader()
    }
}

/**
 * Two tabs and a horizontal pager: page 0 shows the clockwise list and page 1 the
 * counter-clockwise list, each with its own current position.
 */
@Composable
private fun StationTimetablePager(
    station: Station?,
    timetableResult: StationTimetable,
    time: Long,
    typeMap: ImmutableMap<String, TypeInfo>,
    isNationWide: Boolean,
    // input event
    onItemRowClicked: (TimeTableEntry) -> Unit,
) {
    // Tab titles use the station's direction names; a missing station or name falls back to the
    // outer or inner direction string, in the same order as the pages.
    val titles = persistentListOf(
        station?.direction0 ?: stringResource(R.string.station_timetable_outer_direction),
        station?.direction1 ?: stringResource(R.string.station_timetable_inner_direction),
    )
    val pagerState = rememberPagerState { titles.size }
    // One scrolled flag per page, recreated as false, false whenever the station, result or time
    // changes, so each page jumps to its current train again for new data.
    val hasScrolledToPageList = remember(station, timetableResult, time) { mutableListOf(false, false) }
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ComposeTabLayout(
            tabStyle = IndicatorStyle.BusStyle,
            titles = titles,
            pagerState = pagerState,
        )
        HorizontalPager(
            pagerState,
            Modifier
                .fillMaxHeight()
                .weight(1f, fill = true),
        ) { index ->
            val (timetables, currentTrainIndex, direction) = if (index == 0) {
                Triple(timetableResult.clockwise, timetableResult.clockwiseNowPosition, timetableResult.clockwiseAd)
            } else {
                Triple(timetableResult.counterCW, timetableResult.counterCWNowPosition, timetableResult.counterCWAd)
            }
            // An empty direction shows the empty page, and its scroll flag is never set.
            if (timetables.isEmpty()) {
                StationTimetableEmptyPage()
            } else {
                StationTimetableDataPage(
                    timetables = timetables,
                    currentTrainIndex = currentTrainIndex,
                    time = time,
                    typeMap = typeMap,
                    isNationWide = isNationWide,
                    onItemRowClicked = onItemRowClicked,
                    hasScrolledToCurrent = hasScrolledToPageList[index],
                    onLanded = { hasScrolledToPageList[index] = true },
                    direction = direction,
                )
            }
        }
    }
}

/**
 * Entry composable: resolves location, filters the data, tracks the selected station and picks
 * between retry, loader and pager.
 */
@SuppressLint("UnusedMaterialScaffoldPaddingParameter")
@Composable
fun StationTimetableScreen(
    isNationWide: Boolean,
    location: State<UserIdentity?>,
    railwayData: State<Result<RailwayData>?>,
    onRetryRailwayDataClicked: () -> Unit,
    timetableResult: State<Result<StationTimetable>?>,
    onSelectedStationChanged: (Station) -> Unit,
    onRetryTimetableClicked: (Station) -> Unit,
    onItemRowClicked: (TimeTableEntry) -> Unit,
) {
    val currentLocation = location.value?.location
    // Without a location, only the loader is composed and the function returns early, so no theme,
    // app bar or station selection exists yet.
    if (currentLocation == null) {
        StationTimetableLoader()
        return
    }
    // Only a Located identity counts as located; Initial, Fallback and null do not, which later
    // decides whether the app bar uses the formatted title.
    val isLocated = when (location.value) {
        is UserIdentity.Initial,
        is UserIdentity.Fallback,
        null,
        -> false

        is UserIdentity.Located -> true
    }

    // getOrNull turns both a pending result and a failed result into null, so regions and stations
    // are null in either case.
    val railwayDataValue = railwayData.value?.getOrNull()
    val regions = railwayDataValue?.regionList
        ?.filterNot { isHighSpeedRail(it.name, isNationWide) }
    val stations = railwayDataValue?.stationList?.filterNot {
        isHighSpeedRail(it.name, isNationWide)
    }
    // Recomputed only when the filtered stations or the location change, and null while stations
    // are unavailable.
    val nearestStation by remember(stations, currentLocation) {
        mutableStateOf(stations?.findNearestStation(currentLocation))
    }
    // Keyed on the same values as the nearest station, so a new location or new station list
    // resets the selection to the nearest station and discards a manual pick.
    var selectedStation by remember(stations, currentLocation) {
        mutableStateOf(nearestStation)
    }
    var shouldShowAllStations by remember { mutableStateOf(false) }
    val updatedOnSelectedStationChanged by rememberUpdatedState(onSelectedStationChanged)
    // Runs on first composition with the initial station and again after every change; a null
    // selection reports nothing.
    LaunchedEffect(selectedStation) {
        selectedStation?.let { updatedOnSelectedStationChanged(it) }
    }
    // Without railway data the type map is empty, so rows fall back to the default type name and
    // colour.
    val types = (railwayDataValue?.typeMap ?: emptyMap()).toImmutableMap()
    // Captured once when the screen first composes and never refreshed, so the passed and latest
    // markers stay fixed while this screen remains in composition.
    val time = remember { System.currentTimeMillis() }

    BusTheme {
        // The app bar's picker opens the station dialog; a cancelled pick keeps the station.
        if (shouldShowAllStations && regions != null) {
            StationDialog(regions.toImmutableList(), selectedStation) { station ->
                station?.let { selectedStation = it }
                // The dialog is closed after any outcome, whether a station was chosen or not.
                shouldShowAllStations = false
            }
        }
        Scaffold(
            topBar = {
                StationTimetableAppBar(
                    stationName = selectedStation?.name,
                    showStationName = isLocated && selectedStation == nearestStation,
                    shouldShowStationPicker = regions != null && stations != null,
                    onStationPickerClicked = { shouldShowAllStations = true },
                )
            },
            content = { paddingValues ->
                Column(
                    modifier = Modifier.padding(paddingValues),
                ) {
                    // A failed request offers a retry; a pending one shows the loader.
                    val timetable = timetableResult.value?.getOrNull()
                    // The checks run in order: a railway data failure wins over a timetable
                    // failure, and both win over loading. For example, failed railway data plus a
                    // successful timetable still shows the railway retry view.
                    if (railwayData.value?.isFailure == true) {
                        TrainInfoEmptyView(onRetryClicked = onRetryRailwayDataClicked)
                    } else if (timetableResult.value?.isFailure == true) {
                        // Retrying the timetable needs a selected station; with none, the tap does
                        // nothing.
                        TrainInfoEmptyView(onRetryClicked = { selectedStation?.let(onRetryTimetableClicked) })
                    } else if (timetable == null) {
                        StationTimetableLoader()
                    } else {
                        // The pager gets the selected station only for its tab titles; the rows
                        // come entirely from the timetable result.
                        StationTimetablePager(
                            station = selectedStation,
                            timetableResult = timetable,
                            time = time,
                            typeMap = types,
                            isNationWide = isNationWide,
                            onItemRowClicked = onItemRowClicked,
                        )
                    }
                }
            },
        )
    }
}

/**
 * Column headers for the timetable, sized from the app font setting so they do not depend on the
 * system font scale.
 */
@Composable
fun StationTimetableTitleRow(paddingValues: PaddingValues) {
    Row(
        modifier = Modifier.padding(paddingValues),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Header sizes come from titleTextSize, converted through fixedSp with the current
        // density.
        val textSizes = titleTextSize(LocalDensity.current, LocalBusTextSizes.current.appFontSize)
        val titleStyle = LocalBusTypography.current.body
            .copy(
                color = LocalBusColors.current.headerText,
                fontSize = textSizes.fontSize,
                textAlign = TextAlign.Center,
                lineHeight = textSizes.lineHeight,
                platformStyle = PlatformTextStyle(includeFontPadding = true),
            )
        // Each header's label and weight come from the same TrainMatchCriterion entry used by the
        // row cell below it.
        Text(
            text = stringResource(TrainMatchCriterion.TRAIN_NUMBER_AND_TYPE.labelRes),
            modifier = Modifier
                .weight(TrainMatchCriterion.TRAIN_NUMBER_AND_TYPE.weight)
                .padding(4.dp),
            style = titleStyle,
        )
        Text(
            text = stringResource(TrainMatchCriterion.TERMINAL_STATION.labelRes),
            modifier = Modifier
                .weight(TrainMatchCriterion.TERMINAL_STATION.weight)
                .padding(4.dp),
            style = titleStyle,
        )
        Text(
            text = stringResource(TrainMatchCriterion.DEPARTURE_TIME.labelRes),
            modifier = Modifier
                .weight(TrainMatchCriterion.DEPARTURE_TIME.weight)
                .padding(4.dp),
            style = titleStyle,
        )
    }
}

/**
 * Weighted cell that stacks the train number, cut to one line with an ellipsis, above the type
 * name drawn in the type colour. The type name has a minimum width of 112dp and a height of 28dp.
 */
@Composable
fun RowScope.StationTimetableTrainNumberAndType(
    code: String,
    name: String,
    trainColor: Color,
    weight: Float,
    paddingValues: PaddingValues,
) {
    Column(
        modifier = Modifier
            .weight(weight)
            .padding(paddingValues),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val textStyle = LocalBusTypography.current.body
            .copy(
                color = LocalBusColors.current.text_primary,
                fontSize = LocalBusTextSizes.current.medium.fontSize,
                textAlign = TextAlign.Center,
                lineHeight = LocalBusTextSizes.current.medium.lineHeight,
                platformStyle = PlatformTextStyle(includeFontPadding = true),
            )
        Text(
            text = code,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = textStyle,
        )
        TrainNameText(
            modifier = Modifier
                .sizeIn(minWidth = 112.dp)
                .height(28.dp),
            text = name,
            color = trainColor,
        )
    }
}

// Picks the station whose coordinates are closest to the given location.
private fun List<Station>.findNearestStation(location: Location): Station = minBy { station ->
    val stationLocation = Location("")
    stationLocation.latitude = station.latitude
    stationLocation.longitude = station.longitude
    // distanceTo returns metres, and minBy keeps the smallest; for stations at 1200 m and 300 m,
    // the second is chosen.
    stationLocation.distanceTo(location)
}

// The huge text size uses the compact variant so the action still fits in the app bar.
private fun actionTextSize(textSizes: BusTextSizes): TextSizeSpec = when (textSizes.appFontSize) {
    SettingsHelper.FontSize.Normal,
    SettingsHelper.FontSize.Large,
    -> textSizes.medium

    SettingsHelper.FontSize.Huge -> textSizes.mediumCompact
}

/**
 * All three settings share a 20 line height and differ only in font size: 14 for Normal, 18 for
 * Large and 20 for Huge.
 */
private fun titleTextSize(density: Density, size: SettingsHelper.FontSize): TextSizeSpec = when (size) {
    SettingsHelper.FontSize.Normal -> TextSizeSpec(fixedSp(14, density), fixedSp(20, density))
    SettingsHelper.FontSize.Large -> TextSizeSpec(fixedSp(18, density), fixedSp(20, density))
    SettingsHelper.FontSize.Huge -> TextSizeSpec(fixedSp(20, density), fixedSp(20, density))
}

/**
 * The passed check comes first: a train at the current index that departed at 10:00, with the time
 * at 10:05, is Passed, not Latest. A departure exactly equal to the time is not passed, because
 * the comparison is strict.
 */
internal fun getTrainStatus(currentTrainIndex: Int, index: Int, departureTime: Long, time: Long): TrainStatus =
    if (time > departureTime) {
        TrainStatus.Passed
    } else if (index == currentTrainIndex) {
        TrainStatus.Latest
    } else {
        TrainStatus.Normal
    }

// High speed rail entries are recognised by their name prefix.
private fun isHighSpeedRail(name: String, isNationWide: Boolean): Boolean =
    if (isNationWide) name.startsWith("\u9ad8\u9435") else name.startsWith("HSR")
