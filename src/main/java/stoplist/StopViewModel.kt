/*
 * Wraps a BusEstimation with mutable per-row display flags that the adapter changes in place.
 * Helpers read the crowding status and the distance from a location.
 */
package stoplist

import android.location.Location
import app.transit.Bus
import app.transit.CrowdingLevel
import estimation.BusEstimation

data class StopViewModel(
    var stopEstimation: BusEstimation,
    var displayBubble: Boolean = true,
    var previousList: List<Bus>? = null,
    var selected: Boolean = false,
    var currentPosition: Boolean = false,
) {

    fun getStop(): CrowdingLevel {
        // Falls back to Normal when the estimate has no data or no status.
        return stopEstimation.estimate.data?.status ?: CrowdingLevel.Normal
    }

    fun distanceFrom(location: Location): Float {
        val stopLocation = Location("stop")
        stopLocation.latitude = stopEstimation.stop.lat
        stopLocation.longitude = stopEstimation.stop.lon
        return location.distanceTo(stopLocation);
    }
}
