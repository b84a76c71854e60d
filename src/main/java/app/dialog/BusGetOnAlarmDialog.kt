/*
 * Builds a single-choice dialog of get-on alarm lead times from a fixed minutes table, with one
 * label per entry. It preselects the entry equal to the last saved minutes. On confirm it stores
 * the chosen minutes and schedules a get-on alarm for the stop, and then always calls the
 * callback.
 */
package app.dialog

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.res.ResourceIds
import app.settings.SettingsHelper
import app.transit.Stop
import com.quatador.mobile.client.android.transit.bus.core.alarm.AlarmService
import com.quatador.mobile.client.android.abu.bus.ui.view.BusDialogDefaults
import kotlinx.collections.immutable.toImmutableList

@Composable
fun BusGetOnAlarmDialog(stop: Stop, onGetOnSelected: () -> Unit) {
    val context = LocalContext.current
    // The -1 entry is labelled with the default option instead of a minute count, yet choosing it
    // still saves -1 and passes -1 to the scheduler.
    val alarmMinutes = intArrayOf(-1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15, 20)
    // Stays 0 when the saved value matches no entry; e.g. a saved 12 preselects the first option.
    var initialIndex = 0
    val options = ArrayList<String>(alarmMinutes.size)

    val settingsHelper = SettingsHelper(context)
    val savedAlarmMinutes = settingsHelper.lastGetOnAlarmMinutes

    // Labels are added in the same order as alarmMinutes, so option i maps back to alarmMinutes[i]
    // when the dialog is confirmed.
    alarmMinutes.forEachIndexed { index, minutes ->
        options.add(
            if (minutes < 0) {
                stringResource(ResourceIds.getOnAlarmDefaultOption)
            } else {
                stringResource(ResourceIds.getOnAlarmMinutesOption, minutes)
            }
        )
        if (savedAlarmMinutes == minutes) {
            initialIndex = index
        }
    }

    val stopName = stop.stopName
    val getOnAlarmsItems = options.toImmutableList()

    BusDialogDefaults.singleChoiceDialog(
        title = stopName,
        positiveActionText = stringResource(ResourceIds.alarmDialogPositive),
        negativeActionText = stringResource(ResourceIds.alarmDialogNegative),
        items = getOnAlarmsItems,
        preSelectItemIndex = initialIndex,
        dismissible = true,
        onConfirm = { selectedIndex ->
            selectedIndex.let { index ->
                val minutes = if (index != null && index != -1) alarmMinutes[index] else null
                // A null or -1 index leaves settings and alarms unchanged; only the callback runs.
                if (minutes != null) {
                    SettingsHelper(context).lastGetOnAlarmMinutes = minutes
                    AlarmService.scheduleGetOnAlarm(context, stop, minutes)
                }
            }
            onGetOnSelected.invoke()
        }
    )
}
