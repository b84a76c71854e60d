/*
 * Renders the train schedule search screen and the dialogs it opens, with the stations and history
 * coming from TrainScheduleHomeViewModel and the direction, date-time and open dialog kept in
 * local Compose state. A single activePicker value acts as a small state machine: clicks set it to
 * a picker or dialog, the when block at the top draws whatever it names, and every dialog's close
 * or dismiss callback sets it back to None. Station choices and the history list go through the
 * view model, while the chosen time and direction stay local until search builds SearchParams and
 * hands them to onSearchClicked. StationDialog maps a station to region and station indices for a
 * two-wheel picker, and StationErrorDialog explains why no station list is available.
 */
package app.railway.ui

import android.content.DialogInterface
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.R
import app.api.NetworkMonitor
import app.bus.theme.BusTheme
import app.bus.theme.TextStyleMerger
import app.bus.ui.BusBannerColumn
import app.config.ScaffoldConfig
import app.extensions.buildDateValidator
import app.extensions.toDp
import app.extensions.showDialogFragment
import bus.ui.view.BusBottomDialog
import bus.ui.view.DualTextWheelPicker
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.timepicker.MaterialTimePicker
import com.quatador.mobile.client.android.abu.bus.railway.TrainScheduleHomeActivity.ActivePicker
import com.quatador.mobile.client.android.abu.bus.railway.TrainScheduleHomeActivity.SelectedDateTime
import com.quatador.mobile.client.android.abu.bus.railway.TrainScheduleResultActivity
import com.quatador.mobile.client.android.abu.bus.railway.TrainType
import com.quatador.mobile.client.android.abu.bus.ui.view.BusButton
import com.quatador.mobile.client.android.abu.bus.ui.view.BusDialogDefaults
import com.quatador.mobile.client.android.abu.bus.ui.view.ButtonSize
import com.quatador.mobile.client.android.abu.bus.ui.view.ButtonSpec
import com.quatador.mobile.client.android.abu.bus.ui.view.ButtonType
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import railway.TrainScheduleHomeViewModel
import railway.Region
import railway.Station
import railway.TripDirection
import java.util.Calendar

/**
 * Composes the whole home screen; logEvent receives the analytics keys for each button, and
 * onSearchClicked receives the finished search parameters after the view model's searchTrain has
 * been called.
 */
@Composable
fun TrainScheduleHomeScreen(
    viewModel: TrainScheduleHomeViewModel = viewModel(),
    logEvent: (String) -> Unit,
    onSearchClicked: (TrainScheduleResultActivity.SearchParams) -> Unit
) {
    // Body text style with the primary text colour and normal weight, merged with the current
    // text-size style so the labels follow the theme's size setting.
    val defaultTextStyle = TextStyleMerger.merge(
        BusTheme.localTextStyles.current.body.copy(
            color = BusTheme.localBusColors.current.text_primary,
            fontWeight = FontWeight.Normal,
        ),
        BusTheme.localTextSize.current.textStyle
    )

    // Local only: the direction is read when the search runs and survives recomposition but not
    // process death, since it is held with remember rather than in the view model.
    val direction = remember { mutableStateOf(TripDirection.Departure) }
    // Picks which single dialog or picker is shown; only one can be open at a time because every
    // opener overwrites this value.
    val activePicker = remember { mutableStateOf(ActivePicker.None) }
    // Starts at the current time; the date picker replaces only the day and the time picker
    // replaces only the hour and minute, so each keeps the other's part.
    val selectedDateTime = remember { mutableStateOf(SelectedDateTime(System.currentTimeMillis())) }

    // Null until the LiveData first emits; the history section treats null the same as an empty
    // list.
    val searchHistory by viewModel.searchHistory.observeAsState()
    val originStation by viewModel.origin.observeAsState()
    val destinationStation by viewModel.selectedStation.observeAsState()
    // True only when both stations are set; it enables the search button, whose click relies on
    // this to use !! on both stations.
    val isSearchEnabled = remember {
        derivedStateOf {
            originStation != null && destinationStation != null
        }
    }
    val context = LocalContext.current

    // Shows the dialog or picker that belongs to the current state
    when (activePicker.value) {
        ActivePicker.None -> {}
        ActivePicker.OriginStationPicker -> {
            // The station data is read at composition; an empty or null list cannot reach this
            // branch because the click handlers send those cases to StationDataError instead.
            val regions = viewModel.railWayData.value
            StationDialog(
                regions = (regions ?: emptyList()).toImmutableList(),
                station = originStation,
                onStationSelected = { station ->
                    viewModel.setOrigin(station ?: originStation)
                    activePicker.value = ActivePicker.None
                }
            )
        }
        ActivePicker.DestinationStationPicker -> {
            val regions = viewModel.railWayData.value
            StationDialog(
                regions = (regions ?: emptyList()).toImmutableList(),
                station = destinationStation,
                onStationSelected = { station ->
                    viewModel.setDestination(station ?: destinationStation)
                    activePicker.value = ActivePicker.None
                }
            )
        }
        // Shown when a station field is tapped before any region data exists; dismissing it only
        // closes it, and the next tap checks the data again.
        ActivePicker.StationDataError -> {
            val onDismiss = remember { { activePicker.value = ActivePicker.None } }
            StationErrorDialog(onDismiss = onDismiss)
        }
        ActivePicker.DateTimePicker -> {
            val endDate = Calendar.getInstance()
            // The last selectable day is today plus queryDays - 1 days, so queryDays counts today;
            // if it were 30, the final allowed day would be 29 days from today.
            endDate.add(Calendar.DAY_OF_MONTH, TrainType.RAILWAY.queryDays - 1)
            val constraintsBuilder = CalendarConstraints.Builder()
                .setStart(MaterialDatePicker.todayInUtcMilliseconds())
                .setEnd(endDate.timeInMillis)
                .setValidator(endDate.buildDateValidator())
            val datePickerBuilder = MaterialDatePicker.Builder
                .datePicker()
                .setTitleText("")
            // The date picker works with UTC-midnight values, so the local offset is added to
            // express the local wall-clock day in UTC terms; at UTC+8, 08:00 local on day D is
            // 00:00 UTC on D, and adding 8 hours gives 08:00 UTC on D, which falls on the same day
            // D.
            val datePicker = datePickerBuilder.setSelection(
                selectedDateTime.value.millis + selectedDateTime.value.timeZone.getOffset(selectedDateTime.value.millis)
            ).setCalendarConstraints(constraintsBuilder.build()).build()
            val onDateSelected: (Long) -> Unit = remember {
                { selection ->
                    selectedDateTime.value = SelectedDateTime(
                        Calendar.getInstance(selectedDateTime.value.timeZone).apply {
                            // The reverse step: the picker returns 00:00 UTC of the chosen day,
                            // and subtracting the offset gives local midnight (at UTC+8, 16:00 UTC
                            // the day before). The previously chosen hour and minute are then
                            // restored on that day.
                            timeInMillis = selection - selectedDateTime.value.timeZone.getOffset(selection)
                            set(Calendar.HOUR_OF_DAY, selectedDateTime.value.hour)
                            set(Calendar.MINUTE, selectedDateTime.value.minute)
                        }.timeInMillis
                    )
                }
            }
            datePicker.addOnPositiveButtonClickListener(onDateSelected)
            val onDateDismissed: (DialogInterface) -> Unit = remember {
                { activePicker.value = ActivePicker.None }
            }
            datePicker.addOnDismissListener(onDateDismissed)
            // If the context is not an AppCompatActivity, no picker is shown and activePicker
            // stays on DateTimePicker. The picker is shown once, not again on each recomposition.
            val activity = LocalContext.current as? AppCompatActivity
            LaunchedEffect(Unit) { activity?.showDialogFragment(datePicker, "date_picker") }
        }
        ActivePicker.TimePicker -> {
            // Opens on the currently selected hour and minute, so confirming without changes keeps
            // the same time.
            val timePicker = MaterialTimePicker.Builder()
                .setInputMode(0)
                .setTimeFormat(0)
                .setHour(selectedDateTime.value.hour)
                .setMinute(selectedDateTime.value.minute)
                .setTitleText("")
                .build()
            timePicker.addOnPositiveButtonClickListener {
                // The calendar uses the default time zone, not selectedDateTime's zone; it keeps
                // the stored date and replaces only the hour and minute.
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = selectedDateTime.value.millis
                calendar.set(Calendar.HOUR_OF_DAY, timePicker.hour)
                calendar.set(Calendar.MINUTE, timePicker.minute)
                selectedDateTime.value = SelectedDateTime(calendar.timeInMillis)
            }
            val onTimeDismissed: (DialogInterface) -> Unit = remember {
                { activePicker.value = ActivePicker.None }
            }
            timePicker.addOnDismissListener(onTimeDismissed)
            // As with the date picker, nothing is shown when the context is not an
            // AppCompatActivity, and activePicker stays on TimePicker.
            val activity = LocalContext.current as? AppCompatActivity
            LaunchedEffect(Unit) { activity?.showDialogFragment(timePicker, "time_picker") }
        }
        // Confirmation before the whole search history is cleared.
        ActivePicker.DeleteHistory -> {
            val title = stringResource(R.string.bal_train_schedule_delete_history_title)
            val message = stringResource(R.string.bal_train_schedule_delete_history_message)
            val positiveText = stringResource(R.string.bal_delete)
            val negativeText = stringResource(R.string.bal_cancel)
            BusDialogDefaults.textDialog(
                title = title,
                positiveButtonText = positiveText,
                negativeButtonText = negativeText,
                message = message,
                onButtonClick = { confirmed ->
                    if (confirmed == true) {
                        viewModel.cleanHistory()
                    }
                    activePicker.value = ActivePicker.None
                }
            )
        }
        else -> {}
    }

    // Everything below scrolls vertically as one column, with 16dp side padding inside the banner
    // scaffold.
    BusBannerColumn(config = ScaffoldConfig()) {
        Column(
            modifier = Modifier.Companion
                .fillMaxWidth()
                .fillMaxHeight()
                .padding(horizontal = 16.dp)
                .verticalScroll(state = rememberScrollState()),
            horizontalAlignment = Alignment.Companion.CenterHorizontally
        ) {
            Text(
                text = stringResource(R.string.bal_train_schedule_tip),
                modifier = Modifier.Companion
                    .fillMaxWidth()
                    .padding(
                        top = 12.dp,
                        bottom = 8.dp
                    ),
                style = defaultTextStyle
            )
            // Tapping either station field opens the station picker only when region data is
            // present, and the error dialog otherwise. Swap copies the current origin before
            // calling setOrigin, so the destination receives the previous origin even if the
            // observed value refreshes right after that call.
            TrainStationInputs(
                modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                origin = originStation,
                destination = destinationStation,
                onOriginClicked = {
                    activePicker.value = if (viewModel.railWayData.value.isNullOrEmpty()) {
                        ActivePicker.StationDataError
                    } else {
                        ActivePicker.OriginStationPicker
                    }
                },
                onDestinationClicked = {
                    activePicker.value = if (viewModel.railWayData.value.isNullOrEmpty()) {
                        ActivePicker.StationDataError
                    } else {
                        ActivePicker.DestinationStationPicker
                    }
                },
                onSwapButtonClick = {
                    logEvent(TrainStationButtonClickedKey)
                    val origin = originStation
                    viewModel.setOrigin(destinationStation)
                    viewModel.setDestination(origin)
                }
            )

            // This one width state is passed both as the box's minWidth and to TrainInputContent,
            // so whatever that content writes into it changes the box's minimum width.
            val selectedTimeInput = remember { mutableStateOf(TrainInputDefaults.minWidth) }
            // The box's own onClick does nothing; date and time pickers can only be opened by the
            // content, which is given activePicker. The description reads title, date and time as
            // one phrase for screen readers.
            TrainInputBox(
                modifier = Modifier.Companion
                    .fillMaxWidth()
                    .padding(bottom = 12.dp),
                title = stringResource(R.string.bal_train_schedule_schedule_time),
                description = "${stringResource(R.string.bal_train_schedule_schedule_time)} ${selectedDateTime.value.dateText} ${selectedDateTime.value.timeText}",
                minWidth = selectedTimeInput.value,
                content = {
                    TrainInputContent(selectedDateTime,activePicker,selectedTimeInput).TrainInput(this, it)
                },
                iconRes = null,
                onClick = {}
            )
            // Each tap toggles between Departure and Arrival; the label comes from the direction's
            // labelRes, so it follows the current state.
            TrainInput(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp),
                title = stringResource(R.string.bal_train_schedule_direction),
                hint = "",
                content = stringResource(direction.value.labelRes),
                iconRes = R.drawable.ic_pink_swap_icon,
                descriptionRes = R.string.accessibility_train_schedule_direction,
                onClick = {
                    logEvent(TrainDirectionButtonClickedKey)
                    direction.value =
                        if (direction.value == TripDirection.Departure) TripDirection.Arrival else TripDirection.Departure
                }
            )

            // Disabled until both stations are set. A click records the trip in the view model and
            // then builds the parameters from the station ids, the direction and the selected
            // timestamp.
            BusButton(
                text = stringResource(R.string.bal_train_schedule_search_btn),
                spec = ButtonSpec(ButtonType.Primary(), ButtonSize.RegularSize, enabled = isSearchEnabled.value),
                onClick = {
                    logEvent(TrainSearchButtonClickedKey)
                    val originValue = originStation?.stationId
                    val destinationValue = destinationStation?.stationId
                    viewModel.searchTrain(originStation!!, destinationStation!!, direction.value)
                    val params = TrainScheduleResultActivity.SearchParams(
                        origin = originValue,
                        destination = destinationValue,
                        direction = direction.value,
                        timestamp = selectedDateTime.value.millis
                    )
                    onSearchClicked(params)
                },
                modifier = Modifier.Companion
                    .fillMaxWidth()
                    .padding(bottom = 20.dp)
            )

            // The whole header row, including the label, acts as the delete-all button and opens
            // the confirmation dialog instead of clearing at once.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        logEvent(TrainHistoryDeleteButtonClickedKey)
                        activePicker.value = ActivePicker.DeleteHistory
                    },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Takes the remaining width so the trash icon and delete text are pushed to the
                // end of the row.
                Text(
                    modifier = Modifier.Companion
                        .weight(1f, fill = true)
                        .semantics(mergeDescendants = false) {
                            contentDescription = context.getString(R.string.talkback_train_history_label)
                        },
                    text = stringResource(R.string.bal_train_schedule_history_label),
                    style = defaultTextStyle
                )
                // Sized to the theme's line height so the icon scales with the chosen text size.
                Icon(
                    painter = painterResource(R.drawable.ic_lib_onedelete_trash_black_24_o),
                    contentDescription = null,
                    modifier = Modifier.Companion.size(BusTheme.localTextSize.current.textStyle.lineHeight.toDp()),
                    tint = BusTheme.localBusColors.current.icon_primary
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    text = stringResource(R.string.bal_train_schedule_delete_all_btn),
                    modifier = Modifier.Companion.semantics(mergeDescendants = false) {
                        contentDescription = context.getString(R.string.talkback_history_delete_all_btn)
                    },
                    color = BusTheme.localBusColors.current.text_secondary,
                    style = defaultTextStyle
                )
            }

            Spacer(Modifier.fillMaxWidth().height(8.dp))

            // Null history from the LiveData is treated as empty, which shows the placeholder box.
            val historyList = searchHistory ?: emptyList()
            if (historyList.isNotEmpty()) {
                // Entries are drawn in list order with a divider between entries; the last one has
                // none.
                historyList.forEachIndexed { index, item ->
                    val isLast = index == historyList.lastIndex
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Tapping an entry loads its stations into the origin and destination
                        // fields; it does not start a search.
                        Row(
                            modifier = Modifier.Companion
                                .clickable {
                                    logEvent(TrainHistoryItemClickedKey)
                                    viewModel.setDestination(item.destination)
                                    viewModel.setOrigin(item.origin)
                                }
                                .fillMaxWidth()
                                .padding(vertical = 16.dp)
                                .clearAndSetSemantics {
                                    // clearAndSetSemantics replaces the text and icon children
                                    // with this one spoken description, so a screen reader
                                    // announces the entry once.
                                    contentDescription = context.getString(
                                        R.string.talkback_train_history_item,
                                        item.origin.name,
                                        item.destination.name
                                    )
                                },
                            verticalAlignment = Alignment.Companion.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Text(
                                modifier = Modifier.weight(1f, fill = true),
                                text = item.origin.name + " - " + item.destination.name,
                                color = BusTheme.localBusColors.current.text_primary,
                                fontSize = BusTheme.localTextSize.current.listItem.fontSize,
                                lineHeight = BusTheme.localTextSize.current.listItem.lineHeight,
                                fontWeight = FontWeight.Normal,
                            )
                            Icon(
                                painter = painterResource(R.drawable.ic_history_delete),
                                contentDescription = null,
                                modifier = Modifier.Companion.size(24.dp),
                                tint = BusTheme.localBusColors.current.accent
                            )
                        }
                        if (!isLast) {
                            Divider(
                                modifier = Modifier.fillMaxWidth(),
                                color = BusTheme.localBusColors.current.single_line_primary,
                                thickness = 1.dp,
                            )
                        }
                    }
                }
            } else {
                // Placeholder for an empty history, with a minimum height of 400dp and a rounded
                // background.
                Box(
                    modifier = Modifier.Companion
                        .background(
                            color = BusTheme.localBusColors.current.background,
                            shape = RoundedCornerShape(20.dp)
                        )
                        .heightIn(min = 400.dp)
                        .weight(1f, fill = true)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Companion.Center
                ) {
                    Text(
                        modifier = Modifier.Companion.fillMaxWidth(),
                        text = stringResource(R.string.bal_no_train_history),
                        fontSize = BusTheme.localTextSize.current.emptyState.fontSize,
                        textAlign = TextAlign.Companion.Center,
                        lineHeight = BusTheme.localTextSize.current.emptyState.lineHeight,
                    )
                }
            }
        }
    }
}

/**
 * Two-wheel bottom sheet for choosing a region and then a station in it; it reports the chosen
 * station on OK and null on cancel.
 */
@Composable
fun StationDialog(
    regions: ImmutableList<Region>,
    station: Station?,
    onStationSelected: (Station?) -> Unit
) {
    // The elvis applies only when station is null, which gives region 0. A station found in no
    // region gives indexOfFirst's -1, and getOrNull then finds no station list for it.
    val selectedRegion = remember(station) {
        mutableIntStateOf(
            station?.let { regions.indexOfFirst { r -> r.stations.contains(station) } }
                ?: 0
        )
    }
    // Recomputed whenever the region wheel moves. In the region that holds the given station it
    // points at that station, and anywhere else it falls back to 0: a station at index 5 of region
    // 2 gives 5 there, but 0 after scrolling to region 0.
    val selectedStation = remember(station, selectedRegion.intValue) {
        mutableStateOf(
            when {
                station == null -> 0
                else -> regions.getOrNull(selectedRegion.intValue)?.stations
                    ?.indexOf(station)?.takeIf { it != -1 } ?: 0
            }
        )
    }
    // Rebuilt when the region index changes, so the second wheel always lists the stations of the
    // region currently chosen.
    val stationList = remember(selectedRegion.intValue) {
        mutableStateOf(regions.getOrNull(selectedRegion.intValue )?.stations)
    }

    val title = stringResource(R.string.pick_a_station)
    val message = stringResource(R.string.cancel_to_pick_a_station_message)

    // On OK it returns the station at the second wheel's index, or null if that index is out of
    // range; any other dismissal returns null.
    BusBottomDialog(
        visible = true,
        title =  title,
        okButton = stringResource(android.R.string.ok),
        onDismissed =  { btn: Boolean ->
            onStationSelected(if (btn) stationList.value?.getOrNull(selectedStation.value) else null) }
    ) {
        // Initial indices come from the remembered state, and each wheel writes its index back, so
        // moving the first wheel re-keys the station list and the second wheel's index.
        DualTextWheelPicker(
            firstList = regions.map { it.name }.toImmutableList(),
            firstInitialIndex = selectedRegion.intValue,
            onFirstSelected = { index, _ -> selectedRegion.intValue = index },
            secondList = (stationList.value?.map { it.name } ?: listOf()).toImmutableList(),
            secondInitialIndex = selectedStation.value,
            onSecondSelected = { index, _ -> selectedStation.value = index }
        )
    }
}

/**
 * Tells the user why no stations can be shown, with the wording chosen by connectivity.
 */
@Composable
private fun StationErrorDialog(
    onDismiss: () -> Unit
) {
    // Connectivity is checked once per composition, so the text reflects the network state when
    // the dialog is drawn and does not update while it is open.
    val networkMonitor = NetworkMonitor.createMonitor()
    val hasNetwork = networkMonitor.isConnected()
    // With a network, the cause shown is an empty station result; without one, it is the missing
    // connection. The message is chosen by the same check.
    val title =  if (hasNetwork) {
        stringResource(R.string.error_station_no_result_title)
    } else {
        stringResource(R.string.error_station_no_network_title)
    }
    val message = if (hasNetwork) {
        stringResource(R.string.error_station_no_result_title_msg)
    } else {
        stringResource(R.string.error_station_no_network_msg)
    }
    BusDialogDefaults.textDialog(
        title = title,
        negativeButtonText = "",
        message = message,
        onButtonClick = { onDismiss() }
    )
}
