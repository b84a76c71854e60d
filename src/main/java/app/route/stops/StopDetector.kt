/*
 * Contract for classifying a user's position against nearby stops of a route: start and stop
 * bracket use, isActive reports readiness, and classifyStop returns one StopResult.
 */
package app.route.stops

import app.parser2.PolylineParser
import app.transit.Route
import com.google.android.gms.maps.model.LatLng

interface StopDetector {

    enum class StopResult{
        ErrorNoSensor,
        UnknownSide,
        OneStopStay,OneStopCross,
        TwoSameStopsStay,TwoSameStopsCross,
        TwoDiffStopsStay,TwoDiffStopsCross,
        NoStopAround,
        Exception
    }

    fun classifyStop( currentLatLng: LatLng, polylines: MutableList<PolylineParser.PathPolyline>, route: Route, currentPathId: Int) : StopResult

    fun start()
    fun stop()
    fun isActive(): Boolean

}
