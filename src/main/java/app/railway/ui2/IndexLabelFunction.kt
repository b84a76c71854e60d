/*
 * Labels a train row by its position: it returns the index as decimal text, so 3 gives "3", and it
 * ignores the TrainData.
 */
package app.railway.ui2

import app.functions.TwoArgFunction
import com.quatador.mobile.client.android.abu.bus.railway.TrainScheduleResultViewModel.TrainsTab.TrainData

internal object IndexLabelFunction : TwoArgFunction<Int, TrainData, String> {
    override operator fun invoke(index: Int, train: TrainData): String = index.toString()
}
