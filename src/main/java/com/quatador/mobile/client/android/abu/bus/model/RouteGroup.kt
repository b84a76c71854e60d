package com.quatador.mobile.client.android.abu.bus.model

import app.transit.Route
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult
import com.quatador.mobile.client.android.abu.bus.model.preference.status.PreferenceStatus

/**
 * A favourite route group; id and name are null while the group is not known to the server.
 */
data class RouteGroup(
    val id: Int?,
    val name: String?,
    val routes: List<Route>
)

/**
 * The groups once they are loaded, otherwise null.
 */
fun PreferenceResult<List<RouteGroup>>.toRouteGroup(): List<RouteGroup>? =
    if (status == PreferenceStatus.Loaded) data else null
