package app.api

import android.content.Context
import app.api2.PreferenceRetrofit
import app.context.ContextHolder
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixAccountManager
import com.quatador.mobile.client.android.abu.bus.model.preference.GroupItem
import com.quatador.mobile.client.android.abu.bus.model.preference.RemotePreference
import com.quatador.mobile.client.android.abu.bus.model.preference.readFromLocal
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteBusGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteRouteGroup

/**
 * Whether the favourites live on the preference server or on the device, and the move of the
 * device favourites to the server. The remote route and bus delegates reach the server through
 * this object; a failed request throws its exception.
 */
object MigrationStatusApi : RouteGroupApi, BusGroupApi {

    sealed class MigrationStatus {
        object Migrated : MigrationStatus()
        object NotNeeded : MigrationStatus()
        class Failed(val cause: Throwable) : MigrationStatus()
    }

    private val api: PreferenceApi get() = PreferenceRetrofit.api

    val defaultClient: BusGroupApi = this

    /**
     * Null until known; reset() clears it, so the next fetchMigrationStatus asks the server again.
     */
    private var migrated: Boolean? = null

    fun setMigrated(value: Boolean) {
        migrated = value
    }

    fun reset() {
        migrated = null
    }

    /**
     * True when the favourites are on the server; the favourite services then use the remote
     * delegates.
     */
    suspend fun fetchMigrationStatus(): Boolean = migrated ?: checkMigrationStatus()

    /**
     * Signed in and holding a preference on the server; the answer is kept for
     * fetchMigrationStatus.
     */
    suspend fun checkMigrationStatus(): Boolean {
        val context = ContextHolder.context
        val value = PhoenixAccountManager.getInstance(context).isLoggedIn(context) && hasRemotePreference()
        setMigrated(value)
        return value
    }

    /**
     * The HEAD request on the groups succeeds only when the server holds a preference.
     */
    suspend fun hasRemotePreference(): Boolean = api.deleteGroups().isSuccessful

    /**
     * Replaces the whole preference on the server.
     */
    suspend fun uploadRemotePreference(preference: RemotePreference): Result<RemotePreference> =
        api.createPreference(preference)

    /**
     * For a signed-in user without a preference on the server, uploads the device favourites.
     * Not signed in, or already on the server, nothing is moved. A failed upload throws.
     */
    suspend fun fetchStatus(context: Context): MigrationStatus {
        if (!PhoenixAccountManager.getInstance(context).isLoggedIn(context)) return MigrationStatus.NotNeeded
        val status = if (hasRemotePreference()) {
            MigrationStatus.NotNeeded
        } else {
            uploadRemotePreference(readFromLocal(context)).getOrThrow()
            MigrationStatus.Migrated
        }
        setMigrated(true)
        return status
    }

    override suspend fun addRouteItem(routeItem: RemoteRouteGroup.RouteGroups.Route, groupId: Int) =
        api.addRouteItem(routeItem, groupId).getOrThrow()

    /**
     * Posts a new route group; the callers pass a group without an id.
     */
    override suspend fun updateGroupItem(groupItem: GroupItem) = api.addGroupItem(groupItem, ROUTE).getOrThrow()

    override suspend fun deleteRouteItem(groupId: Int, itemId: Int) =
        api.deleteStopItem(groupId, itemId, ROUTE).getOrThrow()

    override suspend fun getRouteGroups() = api.getRouteGroups().getOrThrow()

    override suspend fun updateRouteGroups(groupItem: RemoteRouteGroup.RouteGroups, groupId: Int) =
        api.updateRouteGroups(groupItem, groupId).getOrThrow()

    override suspend fun addBusItem(bus: RemoteBusGroup.BusGroup.Bus, groupId: Int) =
        api.addBusItem(bus, groupId).getOrThrow()

    override suspend fun updateBusGroup(busGroup: RemoteBusGroup.BusGroup, groupId: Int) =
        api.updateBusGroup(busGroup, groupId).getOrThrow()

    override suspend fun deleteBusItem(groupId: Int, busId: Int) =
        api.deleteStopItem(groupId, busId, BUS).getOrThrow()

    override suspend fun getBusGroups() = api.getBusGroups().getOrThrow()

    override suspend fun updateBusItem(busGroup: RemoteBusGroup.BusGroup.Bus, groupId: Int, busId: Int) =
        api.updateBusItem(busGroup, groupId, busId).getOrThrow()

    // The {resource} path value that picks the group kind.
    private const val ROUTE = "route"
    private const val BUS = "bus"
}
