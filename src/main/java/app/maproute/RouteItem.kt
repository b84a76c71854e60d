package app.maproute

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** What a planned route puts on the map: a step's line (an encoded polyline, its colour) and the points that mark it. */
sealed class RouteItem : Parcelable {
    /** style: 0 the start, 1 the end, 2 a step's point; resId is the marker's label. */
    @Parcelize
    data class Point(val resId: String, val lat: Double, val lon: Double, val style: Int) : RouteItem()

    @Parcelize
    data class Segment(val instructions: String, val polyline: String?, val color: Int) : RouteItem()
}
