/*
 * Swaps origin and destination through the view model, then reports a "switch" event.
 */
package app.railway.ui

import androidx.compose.runtime.State
import railway.TrainScheduleHomeViewModel
import railway.Station

private class SwapStationsAction(
	private val viewModel: TrainScheduleHomeViewModel,
	private val onChange: (String) -> Unit,
	private val originState: State<Station?>,
	private val destinationState: State<Station?>,
) : Function0<Unit> {

	override fun invoke() {
		// Both values are read before either setter runs, so the first write cannot change the
		// value read for the second.
		val newDestination = originState.value
		val newOrigin = destinationState.value
		viewModel.setDestination(newDestination)
		viewModel.setOrigin(newOrigin)
		onChange("switch")
	}
}
