/*
 * Suspending operations on a user's remote bus groups, working on RemoteBusGroup models keyed by
 * group and bus ids.
 */
package app.api

import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteBusGroup
import retrofit2.Response

interface BusGroupApi {
    suspend fun addBusItem(bus: RemoteBusGroup.BusGroup.Bus, groupId: Int): RemoteBusGroup.BusGroup.Bus

    suspend fun updateBusGroup(busGroup: RemoteBusGroup.BusGroup, groupId: Int): RemoteBusGroup.BusGroup

    /**
     * Unlike the other methods, this returns the raw Retrofit Response, so the caller must check
     * the status itself.
     */
    suspend fun deleteBusItem(groupId: Int, busId: Int): Response<Void>

    suspend fun getBusGroups(): RemoteBusGroup

    suspend fun updateBusItem(
        busGroup: RemoteBusGroup.BusGroup.Bus,
        groupId: Int,
        busId: Int
    ): RemoteBusGroup.BusGroup.Bus
}
