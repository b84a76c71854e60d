package app.directions

import app.transit.Route
import androidx.compose.runtime.MutableState
import kotlinx.collections.immutable.ImmutableList

/** Opens a single route directly, or lets the user pick one of several routes. */
internal class RouteChooser(
    private val onRouteChosen: (Route) -> Unit,
    private val state: MutableState<DialogState?>
) : (ImmutableList<Route>, ImmutableList<String>) -> Unit {
    override fun invoke(routes: ImmutableList<Route>, items: ImmutableList<String>) {
        // A single route opens directly. Otherwise the list dialog maps each picked index in items
        // to the same index in routes.
        if (routes.size == 1) onRouteChosen(routes[0])
        else state.value = DialogState.FetchLoop(routes, items)
    }
}
