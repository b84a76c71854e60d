/*
 * Reapplies a saved route from the history list: it reports a "history" event, then writes that
 * route's destination and origin into the view model.
 */
package app.railway.ui

import railway.TrainScheduleHomeViewModel
import railway.RouteSearchParams

private class HistoryClickAction(
    private val onQuery: (String) -> Unit,
    private val viewModel: TrainScheduleHomeViewModel,
    private val routeSearchParams: RouteSearchParams,
) : Function0<Unit> {

    override fun invoke() {
        onQuery("history")
        viewModel.setDestination(routeSearchParams.destination)
        viewModel.setOrigin(routeSearchParams.origin)
    }
}
