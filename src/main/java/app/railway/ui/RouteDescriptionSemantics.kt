/*
 * Builds the accessibility description for a route by formatting a string resource with both
 * station names, then sets it as the content description.
 */
package app.railway.ui

import android.content.Context
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import app.res.ResourceIds
import railway.RouteSearchParams

private class RouteDescriptionSemantics(
    private val context: Context,
    private val routeSearchParams: RouteSearchParams,
) : Function1<SemanticsPropertyReceiver, Unit> {

    override fun invoke(semantics: SemanticsPropertyReceiver) {
        val origin = routeSearchParams.origin
        val destination = routeSearchParams.destination
        // The names are passed destination first, then origin, so the resource's placeholders must
        // expect that order.
        val description = context.getString(
            ResourceIds.routeDescription,
            destination.name,
            origin.name
        )
        semantics.contentDescription = description
    }
}
