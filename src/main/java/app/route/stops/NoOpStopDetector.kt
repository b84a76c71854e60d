package app.route.stops

import app.parser2.PolylineParser
import app.transit.Route
import com.google.android.gms.maps.model.LatLng

/**
 * Fallback when the device lacks the sensors needed to classify side of road.
 */
class NoOpStopDetector : StopDetector {

    override fun start() {}

    override fun stop() {}

    /**
     * start registers nothing, so this stays false, and every classifyStop call returns Exception.
     */
    override fun isActive(): Boolean = false

    override fun classifyStop(currentLatLng: LatLng, polylines: MutableList<PolylineParser.PathPolyline>, route: Route, currentPathId: Int): StopDetector.StopResult =
        StopDetector.StopResult.Exception

}
