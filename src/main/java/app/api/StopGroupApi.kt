/*
 * Suspending operations on a user's remote stop groups: creating, updating and deleting groups,
 * and adding or removing stop items.
 */
package app.api

import com.quatador.mobile.client.android.abu.bus.model.preference.GroupItem
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteStopGroup
import retrofit2.Response
import retrofit2.http.Path

interface StopGroupApi {
    /**
     * Delete calls return the raw Response, so the caller checks the HTTP status because no body
     * comes back.
     */
    suspend fun deleteStopGroup(groupId: Int): Response<Void>

    suspend fun addGroupItem(groupId: GroupItem): GroupItem

    suspend fun updateGroupItem(groupId: Int, groupItem: GroupItem): GroupItem

    suspend fun getStopGroups(): RemoteStopGroup

    suspend fun deleteStopItem(groupId: Int, stopId: Int): Response<Void>

    suspend fun addStopItem(stopItem: RemoteStopGroup.StopGroups.Stop, groupId: Int): RemoteStopGroup.StopGroups.Stop

    /**
     * This takes the whole RemoteStopGroup collection, while updateStopGroups below sends one
     * StopGroups for a given group id.
     */
    suspend fun updateStopGroup(stopGroup: RemoteStopGroup): RemoteStopGroup

    suspend fun updateStopGroups(
        stopGroup: RemoteStopGroup.StopGroups,
        @Path("groupId") groupId: Int
    ): RemoteStopGroup.StopGroups
}
