/*
 * Click handler that reports a "delete_history" event through the callback, then switches the
 * shared picker state so the delete-history picker is shown.
 */
package app.railway.ui

import androidx.compose.runtime.MutableState
import com.quatador.mobile.client.android.abu.bus.railway.TrainScheduleHomeActivity

private class DeleteHistoryAction(
    private val onChange: (String) -> Unit,
    private val pickerState: MutableState<TrainScheduleHomeActivity.ActivePicker>,
) : Function0<Unit> {

    override fun invoke() {
        onChange("delete_history")
        pickerState.value = TrainScheduleHomeActivity.ActivePicker.DeleteHistory
    }
}
