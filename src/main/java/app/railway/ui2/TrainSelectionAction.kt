/*
 * Callback with no arguments that is bound to one row's TrainData. Invoking it passes that row's
 * train to onSelect, so each row gets its own action.
 */
package app.railway.ui2

import app.functions.OneArgFunction
import app.functions.ZeroArgFunction
import app.railway.model.Train
import com.quatador.mobile.client.android.abu.bus.railway.TrainScheduleResultViewModel.TrainsTab.TrainData

internal class TrainSelectionAction(
    private val onSelect: OneArgFunction<Train, Unit>,
    private val trainData: TrainData,
) : ZeroArgFunction<Unit> {
    override operator fun invoke() {
        onSelect.invoke(trainData.train)
    }
}
