/*
 * Composable that shows the selected date and time as two tappable fields. Tapping the date opens
 * the date-time picker and tapping the time opens the time picker, both through the shared picker
 * state. The width the input reports is stored in widthState.
 */
package app.railway.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.quatador.mobile.client.android.abu.bus.railway.TrainScheduleHomeActivity
import railway.ui.home.TrainScheduleHomeTimeInput

internal class TrainInputContent(
    private val dateTimeState: MutableState<TrainScheduleHomeActivity.SelectedDateTime>,
    private val pickerState: MutableState<TrainScheduleHomeActivity.ActivePicker>,
    private val widthState: MutableState<Dp>,
) {

    @Composable
    fun TrainInput(rowScope: RowScope, modifier: Modifier) {

        val inputModifier = Modifier
            .fillMaxWidth()

        val visibleModifier = inputModifier.padding(horizontal = 0.dp, vertical = 8.dp)

        // Both labels are read from the state during composition, so a new SelectedDateTime value
        // recomposes this with fresh text.
        val firstLabel = dateTimeState.value.dateText
        val secondLabel = dateTimeState.value.timeText

        TrainScheduleHomeTimeInput(
            modifier = visibleModifier,
            dateText = firstLabel,
            onDateClicked = remember { { pickerState.value = TrainScheduleHomeActivity.ActivePicker.DateTimePicker } },
            timeText = secondLabel,
            onTimeClicked = remember { { pickerState.value = TrainScheduleHomeActivity.ActivePicker.TimePicker } },
            updateCornerSize = remember { { width: Dp -> widthState.value = width } },
        )
    }
}
