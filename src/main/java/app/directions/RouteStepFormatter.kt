/*
 * Turns one route step into a numbered line of share text, taking its number from an IntRef that
 * buildShareText shares and resets for each route.
 */
package app.directions

import android.content.Context
import app.R
import com.quatador.mobile.client.android.abu.bus.directions.DirectionsViewModel
import kotlin.jvm.internal.Ref.IntRef

/** Formats one numbered step of a route for the shared route text. */
internal class RouteStepFormatter(private val counter: IntRef, private val context: Context) :
    (DirectionsViewModel.DirectionRoute.RouteStep) -> CharSequence {
    /**
     * Increments before formatting, so the first step gets 1, following the header's 0.
     */
    override fun invoke(it: DirectionsViewModel.DirectionRoute.RouteStep): CharSequence {
        counter.element++
        return context.getString(
            R.string.share_route_step,
            getCircledDigit(counter.element),
            describeRouteStepDetail(it, context)
        )
    }
}
