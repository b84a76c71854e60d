/*
 * Shows a single-choice dialog, titled with the stop's name, for picking the get-off alarm offset.
 * The option that matches the last saved offset is preselected. On confirm, the chosen offset is
 * saved and a get-off alarm is scheduled for the stop's coordinates. The callback runs in every
 * confirm case, including when nothing was selected.
 */
package app.dialog

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.alert.GetOffAlarmDialog
import app.res.ArrayIds
import app.res.ResourceIds
import app.settings.SettingsHelper
import app.transit.Stop
import com.quatador.mobile.client.android.transit.bus.core.alarm.AlarmService
import com.quatador.mobile.client.android.abu.bus.ui.view.BusDialogDefaults
import kotlinx.collections.immutable.toImmutableList

@Composable
fun BusGetOffAlarmDialog(stop: Stop, onGetOffAlarmSelected: () -> Unit) {
    val context = LocalContext.current
    val settingsHelper = SettingsHelper(context)
    val savedAlarmMeters = settingsHelper.lastGetOffAlarmMeters

    val alarmOffsets = with(GetOffAlarmDialog) { context.getAlarmOffsets() }
    // indexOfFirst gives -1 when the saved value is not among the offsets, and takeIf turns that
    // into null, so the first option is preselected; e.g. offsets [100, 200, 300] with saved 250
    // gives index 0.
    val initialIndex = alarmOffsets.indexOfFirst { it == savedAlarmMeters }.takeIf { it >= 0 } ?: 0

    val stopName = stop.stopName
    // Label i must describe context.getAlarmOffsets()[i], because the chosen index is looked up in
    // the offsets.
    val alarmDistanceItems = context.resources.getStringArray(ArrayIds.getOffAlarmOptions).toList().toImmutableList()

    BusDialogDefaults.singleChoiceDialog(
        title = stopName,
        positiveActionText = stringResource(ResourceIds.alarmDialogPositive),
        negativeActionText = stringResource(ResourceIds.alarmDialogNegative),
        items = alarmDistanceItems,
        preSelectItemIndex = initialIndex,
        dismissible = true,
        onConfirm = { selectedIndex ->
            selectedIndex?.let { index ->
                val meters = with(GetOffAlarmDialog) { context.getAlarmOffsets() }.getOrNull(index)
                // getOrNull yields null for an index past the end of the offsets, for example when
                // the label array is longer; settings and alarms then stay unchanged.
                if (meters != null) {
                    SettingsHelper(context).lastGetOffAlarmMeters = meters
                    // Longitude is passed before latitude, in that order.
                    AlarmService.scheduleGetOffAlarm(context, stop, stop.lon, stop.lat, meters)
                }
            }
            onGetOffAlarmSelected.invoke()
        }
    )
}
