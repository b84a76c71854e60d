package app.map

import dialog.StopDialogResult

/**
 * locateMarkerIndex may be null, and nothing here checks it against the size of markerOptions.
 */
data class RouteMapMarkerOptions(val markerOptions: List<StopDialogResult>, val locateMarkerIndex: Int?)
