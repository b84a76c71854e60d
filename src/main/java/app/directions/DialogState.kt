/*
 * Each state stands for one dialog; the data classes carry what their dialog displays, while the
 * objects need nothing beyond their kind.
 */
package app.directions

import app.transit.Route
import kotlinx.collections.immutable.ImmutableList

/** The dialog that the route-planning screen shows, if any. */
sealed class DialogState {
    object ServiceUnavailable : DialogState()
    data class FetchLoop(val routes: ImmutableList<Route>, val items: ImmutableList<String>) : DialogState()
    object DatePicker : DialogState()
    object TimePicker : DialogState()
    object Options : DialogState()
    /**
     * Title and message are plain strings already resolved, not resource ids.
     */
    data class Error(val title: String, val message: String) : DialogState()
    data class RouteConfirm(val lat: Double, val lng: Double, val dstLat: Double, val dstLng: Double) : DialogState()
}
