/*
 * Handles the search button: it logs a "query" event, asks the view model to search trains between
 * the chosen stations in the chosen direction, then passes a TrainQuery built from the same state
 * to the result callback.
 */
package app.railway.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.quatador.mobile.client.android.abu.bus.railway.TrainScheduleHomeActivity
import com.quatador.mobile.client.android.abu.bus.railway.TrainScheduleResultActivity
import railway.TrainScheduleHomeViewModel
import railway.TripDirection
import railway.Station

private class SearchClickAction(
	private val onQuery: (String) -> Unit,
	private val viewModel: TrainScheduleHomeViewModel,
	private val onResult: (TrainScheduleResultActivity.TrainQuery) -> Unit,
	private val originState: State<Station?>,
	private val destinationState: State<Station?>,
	private val directionState: MutableState<TripDirection>,
	private val dateState: MutableState<TrainScheduleHomeActivity.DateTimeSelection>,
) : Function0<Unit> {

	override fun invoke() {
		onQuery("query")

		// Skipped silently unless both stations are set.
		originState.value?.let { origin ->
			destinationState.value?.let { destination ->
				val direction = directionState.value
				viewModel.searchTrain(origin, destination, direction)
			}
		}
		// Needs both stations plus each one's region and name; if any of these is null, onResult
		// is not called, even though the search above may already have run.
		originState.value?.let { origin ->
			origin.region?.let { originRegion ->
				origin.name?.let { originStation ->
					destinationState.value?.let { destination ->
						destination.region?.let { destinationRegion ->
							destination.name?.let { destinationStation ->
								val currentTrip = TrainScheduleResultActivity.TrainQuery(
									originRegion,
									originStation,
									destinationRegion,
									destinationStation,
									dateState.value.dateTime,
									directionState.value
								)
								onResult(currentTrip)
							}
						}
					}
				}
			}
		}
	}
}
