/*
 * Opens the destination station picker when the view model holds station data, and otherwise shows
 * the station data error.
 */
package app.railway.ui

import androidx.compose.runtime.MutableState
import com.quatador.mobile.client.android.abu.bus.railway.TrainScheduleHomeActivity
import railway.TrainScheduleHomeViewModel

private class DestinationPickerSelector(
    private val viewModel: TrainScheduleHomeViewModel,
    private val pickerState: MutableState<TrainScheduleHomeActivity.ActivePicker>,
) : Function0<Unit> {

    override fun invoke() {
        // A null value and an empty collection both count as no data, so either one leads to the
        // error picker.
        val hasData = viewModel.railWayData.value?.isNotEmpty() ?: false
        val targetPicker = if (hasData) TrainScheduleHomeActivity.ActivePicker.DestinationStationPicker else TrainScheduleHomeActivity.ActivePicker.StationDataError
        pickerState.value = targetPicker
    }
}
