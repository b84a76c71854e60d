package app.directions

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.quatador.mobile.client.android.abu.bus.directions.DirectionsMapActivity
import app.location.LocationHelper
import app.extensions.startActivitySafely
import app.maproute.RouteItem

/** Opens the route items in [DirectionsMapActivity], or shows the service dialog when [LocationHelper] reports it unavailable. */
internal class RouteMapLauncher(
    private val context: Context,
    private val state: MutableState<DialogState?>
) : (List<RouteItem>) -> Unit {
    override fun invoke(routeItems: List<RouteItem>) {
        // Google Play Services must be available before the map opens. Otherwise the service
        // dialog shows and clears itself when closed.
        if (!LocationHelper.isGooglePlayServicesAvailable(context))
            state.value = DialogState.ServiceUnavailable
        else {
            // Items are copied into an ArrayList for the extras.
            context.startActivitySafely(
                Intent(context, DirectionsMapActivity::class.java).putExtras(
                    DirectionsMapActivity.createExtras(ArrayList(routeItems))
                )
            )
        }
    }
}
