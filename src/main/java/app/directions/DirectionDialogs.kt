/*
 * Builds the directions option dialog and the time and date pickers used to choose when to travel.
 * The dialog keeps two pieces of remembered state, a route type index and a map of selected
 * transit indices, seeded from the incoming DirectionOptionResult. Every checkbox or radio tap
 * first changes that state, then hands a fresh DirectionOptionResult to the dialog's updateState
 * callback. The time picker opens on the current hour and minute, and the date picker opens on the
 * day given by its now argument, limited to the span from today to six months ahead.
 */
package app.directions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.bus.theme.LocalBusColors as localBusColors
import app.extensions.buildDateValidator
import app.res.ResourceIds
import bus.ui.view.BusCheckBoxList
import bus.ui.view.BusRadioButtonList
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.timepicker.MaterialTimePicker
import com.quatador.mobile.client.android.abu.bus.ui.view.BusDialog
import java.util.Calendar
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toImmutableSet

@Composable
fun DirectionsOptionDialog(
    options: DirectionOptionResult,
    onDismissRequest: (DirectionOptionResult) -> Unit
) {
    // Holds the selected radio index. It is only read and written through readRouteType and
    // writeRouteType.
    val routeType = remember { mutableStateOf(options.routeType) }
    // Only the map's keys matter, because DirectionOptionResult.create checks key presence only.
    val transitTypes = remember {
        // Selected transit types, keyed and valued by their index (0 bus, 1 metro, 2 train)
        val transit = buildList {
            if (options.transitBus) add(0 to 0)
            if (options.transitMetro) add(1 to 1)
            if (options.transitTrain) add(2 to 2)
        }
        // Spreading the pairs into a snapshot state map means later puts and removes cause
        // recomposition of the checkbox list.
        mutableStateMapOf(*transit.toTypedArray())
    }
    BusDialog(
        title = stringResource(id = ResourceIds.directionsOptionDialogTitle),
        positiveText = stringResource(id = ResourceIds.dialogPositiveButton),
        negativeText = stringResource(id = ResourceIds.dialogNegativeButton),
        null,
        true,
        onDismiss = onDismissRequest,
    ) { requestDismiss, titleElevationEnabler, buttonEnabler, updateState ->
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(id = ResourceIds.transitTypeTitle),
                modifier = Modifier.padding(start = 24.dp),
                color = localBusColors.current.sectionTitleText,
                fontSize = 14.sp,
            )
            // The option order bus, metro, train must stay in step with the indices 0, 1 and 2
            // used in the map and in DirectionOptionResult.create.
            BusCheckBoxList(
                options = persistentListOf(
                    *arrayOf(
                        stringResource(id = ResourceIds.transitTypeBus),
                        stringResource(id = ResourceIds.transitTypeMetro),
                        stringResource(id = ResourceIds.transitTypeTrain),
                    )
                ),
                selectedIndex = transitTypes.keys.toImmutableSet(),
                onOptionSelected = remember(updateState) {
                    {
                        // Toggles membership. For example, with {0=0}, tapping index 1 gives {0=0,
                        // 1=1}, and create then yields bus and metro true and train false. Tapping
                        // 1 again removes it.
                        if (transitTypes[it] == null) transitTypes[it] = it  else transitTypes.remove(it)
                        // The result is rebuilt from the live map, so it always reflects the
                        // toggle just applied.
                        updateState(DirectionOptionResult.create(transitTypes, readRouteType(routeType)))
                    }
                }
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = stringResource(id = ResourceIds.routeTypeTitle),
                modifier = Modifier.padding(start = 24.dp),
                color = localBusColors.current.sectionTitleText,
                fontSize = 14.sp,
            )
            BusRadioButtonList(
                options = persistentListOf(
                    *arrayOf(
                        stringResource(id = ResourceIds.routeTypeFirstOption),
                        stringResource(id = ResourceIds.routeTypeSecondOption),
                        stringResource(id = ResourceIds.routeTypeThirdOption),
                    )
                ),
                selectedIndex = readRouteType(routeType),
                onOptionSelected = remember(updateState) {
                    {
                        // The state is written before the result is built, so the reported
                        // routeType is the newly tapped index.
                        writeRouteType(routeType, it)
                        updateState(DirectionOptionResult.create(transitTypes, readRouteType(routeType)))
                    }
                })
        }
    }
}

private fun readRouteType(state: MutableState<Int>): Int = state.value

private fun writeRouteType(state: MutableState<Int>, value: Int) {
    state.value = value
}

fun currentTimePicker() : MaterialTimePicker {
    val calendar = Calendar.getInstance()
    // HOUR_OF_DAY gives 0 to 23, the same range setHour accepts, so no AM/PM conversion is needed.
    val hour      = calendar.get(Calendar.HOUR_OF_DAY)
    val minute    = calendar.get(Calendar.MINUTE)
    return MaterialTimePicker.Builder()
            .setInputMode(MaterialTimePicker.INPUT_MODE_CLOCK)
            .setHour(hour)
            .setMinute(minute)
            .build()
}

fun createDatePicker(now: Calendar): MaterialDatePicker<Long> {
    // Taken from the device clock, not from now, so the end bound does not depend on the passed-in
    // date.
    val sixMonthsFromNow = Calendar.getInstance()
    sixMonthsFromNow.add(Calendar.MONTH, 6)
    // The selection adds the zone offset because the picker reads millis as a UTC date. At 01:00
    // local time in UTC+2, the raw millis fall on the previous UTC day, while adding two hours
    // lands on the local date.
    return  MaterialDatePicker.Builder
            .datePicker()
            .setTitleText("")
            .setSelection(now.timeInMillis + now.timeZone.getOffset(now.timeInMillis))
        .setCalendarConstraints(
            CalendarConstraints
                    .Builder()
                    .setStart(MaterialDatePicker.todayInUtcMilliseconds())
                    .setEnd(sixMonthsFromNow.timeInMillis)
                    .setValidator(
                        sixMonthsFromNow.buildDateValidator()
                    )
                    .build()
        )
        .build()
}
