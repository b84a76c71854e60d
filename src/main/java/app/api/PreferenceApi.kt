/*
 * Retrofit declarations for the bustaiwan preference service, which stores a user's stop, route
 * and bus groups and the items inside them. Most calls return a Result, and some also wrap the
 * Retrofit Response so the caller sees the status of bodiless replies. Group-level paths take a
 * resource segment, such as stop, route or bus, to pick the group kind. Item-level paths name the
 * kind directly.
 */
package app.api

import com.quatador.mobile.client.android.abu.bus.model.Crumb
import com.quatador.mobile.client.android.abu.bus.model.preference.GroupItem
import com.quatador.mobile.client.android.abu.bus.model.preference.RemotePreference
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteBusGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteRouteGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteStopGroup
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HEAD
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface PreferenceApi {
    /**
     * Fetches the crumb object that CrumbProvider reduces to a plain string.
     */
    @GET("/api/common/v1/crumb")
    suspend fun getCrumb(): Result<Crumb>

    /**
     * PUT sends the full StopGroups body for one group's items, rather than adding a single stop.
     */
    @PUT("/api/preference/v1/apps/bustaiwan/groups/stop/{groupId}/items")
    suspend fun updateStopItems(
        @Body stopSG: RemoteStopGroup.StopGroups,
        @Path("groupId") groupId: Int
    ): Result<RemoteStopGroup.StopGroups>

    /**
     * Sends HEAD to the groups collection, so only the status and headers come back, in a Response
     * with no body.
     */
    @HEAD("/api/preference/v1/apps/bustaiwan/groups")
    suspend fun deleteGroups(): Response<Void>

    /**
     * The query is fixed in the path: it embeds each group's routes through extraFields and asks
     * for limit=50, with no paging parameter sent.
     */
    @GET("/api/preference/v1/apps/bustaiwan/groups/route?extraFields=routes&limit=50")
    suspend fun getRouteGroups(): Result<RemoteRouteGroup>

    @POST("/api/preference/v1/apps/bustaiwan/groups")
    suspend fun createPreference(
        @Body remotePreference: RemotePreference
    ): Result<RemotePreference>

    @POST("/api/preference/v1/apps/bustaiwan/groups/stop/{groupId}/items")
    suspend fun addStopItem(
        @Body item: RemoteStopGroup.StopGroups.Stop,
        @Path("groupId") groupId: Int
    ): Result<RemoteStopGroup.StopGroups.Stop>

    /**
     * The resource segment picks the group kind, for example resource "stop" and groupId 7 sends
     * PATCH to /api/preference/v1/apps/bustaiwan/groups/stop/7.
     */
    @PATCH("/api/preference/v1/apps/bustaiwan/groups/{resource}/{groupId}")
    suspend fun updateGroup(
        @Path("groupId") groupId: Int,
        @Body groupItem: GroupItem,
        @Path("resource") resource: String
    ): Result<GroupItem>

    @POST("/api/preference/v1/apps/bustaiwan/groups/bus/{groupId}/items")
    suspend fun addBusItem(
        @Body bus: RemoteBusGroup.BusGroup.Bus,
        @Path("groupId") groupId: Int
    ): Result<RemoteBusGroup.BusGroup.Bus>

    @PATCH("/api/preference/v1/apps/bustaiwan/groups/bus/{groupId}/items/{busId}")
    suspend fun updateBusItem(
        @Body bus: RemoteBusGroup.BusGroup.Bus,
        @Path("groupId") groupId: Int,
        @Path("busId") busId: Int
    ): Result<RemoteBusGroup.BusGroup.Bus>

    /**
     * The result wraps the Retrofit Response, so the caller reads the HTTP status from it because
     * there is no body.
     */
    @DELETE("/api/preference/v1/apps/bustaiwan/groups/{resource}/{groupId}")
    suspend fun deleteGroup(
        @Path("groupId") groupId: Int,
        @Path("resource") resource: String
    ): Result<Response<Void>>

    /**
     * Posts a new group under the kind named by resource and returns the group as the server sends
     * it back.
     */
    @POST("/api/preference/v1/apps/bustaiwan/groups/{resource}")
    suspend fun addGroupItem(
        @Body groupItem: GroupItem,
        @Path("resource") resource: String
    ): Result<GroupItem>

    @PUT("/api/preference/v1/apps/bustaiwan/groups/bus/{groupId}/items")
    suspend fun updateBusGroup(
        @Body busGroup: RemoteBusGroup.BusGroup,
        @Path("groupId") groupId: Int
    ): Result<RemoteBusGroup.BusGroup>

    /**
     * The path is generic by resource, for example "route", groupId 3 and stopId 9 give DELETE on
     * /api/preference/v1/apps/bustaiwan/groups/route/3/items/9.
     */
    @DELETE("/api/preference/v1/apps/bustaiwan/groups/{resource}/{groupId}/items/{stopId}")
    suspend fun deleteStopItem(
        @Path("groupId") groupId: Int,
        @Path("stopId") stopId: Int,
        @Path("resource") resource: String
    ): Result<Response<Void>>

    /**
     * Like the route query, this embeds stops through extraFields and requests limit=50 in one
     * call.
     */
    @GET("/api/preference/v1/apps/bustaiwan/groups/stop?extraFields=stops&limit=50")
    suspend fun getStopGroups(): Result<RemoteStopGroup>

    /**
     * Embeds buses through extraFields and requests limit=50 in one call.
     */
    @GET("/api/preference/v1/apps/bustaiwan/groups/bus?extraFields=buses&limit=50")
    suspend fun getBusGroups(): Result<RemoteBusGroup>

    @POST("/api/preference/v1/apps/bustaiwan/groups/route/{groupId}/items")
    suspend fun addRouteItem(
        @Body routeItem: RemoteRouteGroup.RouteGroups.Route,
        @Path("groupId") groupId: Int
    ): Result<RemoteRouteGroup.RouteGroups.Route>

    /**
     * Sends a whole RouteGroups with PUT to one group's items, in the same way as the stop and bus
     * versions.
     */
    @PUT("/api/preference/v1/apps/bustaiwan/groups/route/{groupId}/items")
    suspend fun updateRouteGroups(
        @Body routeGroup: RemoteRouteGroup.RouteGroups,
        @Path("groupId") groupId: Int
    ): Result<RemoteRouteGroup.RouteGroups>

    /**
     * Sends the whole RemoteStopGroup to the stop collection in one PUT, with no group id in the
     * path.
     */
    @PUT("/api/preference/v1/apps/bustaiwan/groups/stop")
    suspend fun updateStopGroup(@Body remoteStopGroup: RemoteStopGroup): Result<RemoteStopGroup>
}
