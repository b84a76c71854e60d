/*
 * Keeps the favourite stop groups behind a FavoriteService, and createDelegate's flag picks the
 * backend. RemoteDelegate edits groups through the preference API, and LocalDelegate edits the
 * favorites.xml store. Every edit method of both delegates ends by returning the whole group list,
 * freshly read, as FavoriteStop items. The remote delegate caches the groups from its last load,
 * and its position-based edits read that cache. The single instance is created lazily through the
 * companion.
 */
package favoritesstore

import androidx.lifecycle.LiveData
import app.api2.PreferenceRetrofit
import app.context.ContextHolder
import app.favorites3.FavoriteService
import app.favorites3.FavoritesStore
import app.notifications.BusDatabase
import app.transit.Stop
import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesActivity.FavoriteStop
import com.quatador.mobile.client.android.abu.bus.model.preference.GroupItem
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteStopGroup
import entries.FavoriteEntry
import groups.FavoriteGroup

/**
 * The favourite stop groups: on the preference server once migrated, otherwise in favorites.xml.
 */
class FavoritesPreference private constructor() : FavoriteService<FavoriteStop, Stop>() {

    // the main screen shows every group as a page, the widget the first two
    init {
        updating = true
    }

    fun liveData(): LiveData<PreferenceResult<List<FavoriteStop>>> = result

    /**
     * A true flag selects the server-backed delegate, and false selects favorites.xml.
     */
    override fun createDelegate(useSqlite: Boolean): FavoriteDelegate<FavoriteStop, Stop> {
        return if (useSqlite) RemoteDelegate()
        else LocalDelegate()
    }

    /**
     * Groups and ids are the server's; a stop keeps only route key, path id, stop id and name there
     * (its route and path names come from the bus database).
     */
    class RemoteDelegate : FavoriteDelegate<FavoriteStop, Stop>() {
        override val typeName: String = "remote stop"

        private val api get() = PreferenceRetrofit.api
        /**
         * Holds the server groups from the last load. groupOf reads it, so it is empty until load
         * has run once.
         */
        private var groups: List<RemoteStopGroup.StopGroups> = listOf()

        private fun toItem(stop: Stop) =
            RemoteStopGroup.StopGroups.Stop(stop.stopName, stop.routeKey, stop.pathId, stop.stopId)

        /**
         * Provider, route name and path name are empty and the position is zero, since the server
         * item carries none of them.
         */
        private fun toStop(stop: RemoteStopGroup.StopGroups.Stop) =
            Stop("", stop.routeKey, "", stop.pathId, "", stop.stopId, stop.name, 0, 0.0, 0.0)

        /**
         * Throws NoSuchElementException when no cached group has this id, for example before the
         * first load.
         */
        private fun groupOf(groupId: Int) = groups.first { it.id == groupId }

        private suspend fun load(): List<FavoriteStop> {
            // getOrThrow rethrows a failed call before the assignment, so a failure keeps the
            // previous groups.
            groups = api.getStopGroups().getOrThrow().stopGroups
            val favorites = groups.map { group ->
                FavoriteGroup(group.id ?: -1, group.name).apply {
                    group.stops.forEach { add(FavoriteEntry.create(toStop(it), true)) }
                }
            }
            // The server keeps no route name: the bus database gives it, as for the device's groups.
            runCatching { FavoritesStore.updateStopNames(favorites, BusDatabase, ContextHolder.context) }
            return favorites.map { FavoriteStop(it.name, it) }
        }

        private suspend fun putItems(group: RemoteStopGroup.StopGroups, stops: List<RemoteStopGroup.StopGroups.Stop>): List<FavoriteStop> {
            val groupId = checkNotNull(group.id) { "group id should not be null" }
            // Sends the group with its stop list swapped for stops, then reloads everything.
            api.updateStopItems(group.copy(stops = stops), groupId).getOrThrow()
            return load()
        }

        override suspend fun createEmptyGroup(): List<FavoriteStop> = load()

        override suspend fun addItem(item: Stop, group: Int): List<FavoriteStop> {
            api.addStopItem(toItem(item), group).getOrThrow()
            return load()
        }

        override suspend fun addItemsToNewGroup(items: List<Stop>, group: String): List<FavoriteStop> {
            // The group is created with a null id. The id the server returns is then used for each
            // stop added.
            val created = api.addGroupItem(GroupItem(null, group), STOP).getOrThrow()
            val groupId = checkNotNull(created.id) { "group id should not be null" }
            // Stops are sent one call at a time, and a failure throws before the later stops and
            // the reload.
            items.forEach { api.addStopItem(toItem(it), groupId).getOrThrow() }
            return load()
        }

        override suspend fun removeGroups(groups: IntArray): List<FavoriteStop> {
            // Groups are deleted one by one, and a failure ends the loop without a reload.
            groups.forEach { api.deleteGroup(it, STOP).getOrThrow() }
            return load()
        }

        override suspend fun removeItems(group: List<Stop>, groupSelect: Int): List<FavoriteStop> {
            val target = groupOf(groupSelect)
            // Stops are compared as items built by toItem, from name, route key, path id and stop
            // id, using the items' equals.
            val removed = group.map { toItem(it) }
            return putItems(target, target.stops.filter { it !in removed })
        }

        override suspend fun renameGroup(newTitle: String, groupIndex: Int): List<FavoriteStop> {
            api.updateGroup(groupIndex, GroupItem(groupIndex, newTitle), STOP).getOrThrow()
            return load()
        }

        override suspend fun reorderGroupItem(newIndexes: IntArray, groupIndex: Int): List<FavoriteStop> {
            val target = groupOf(groupIndex)
            // newIndexes lists old positions in the new order. For example, [2, 0, 1] on stops A,
            // B, C sends C, A, B. An index out of range throws.
            return putItems(target, newIndexes.map { target.stops[it] })
        }
    }

    /**
     * Groups of favorites.xml; a group's id is its position, given again at every save.
     */
    class LocalDelegate : FavoriteDelegate<FavoriteStop, Stop>() {
        override val typeName: String = "local stop"

        /**
         * A context must already be available when this delegate is constructed.
         */
        private val store = FavoritesStore.init(ContextHolder.context)

        private fun groups(): List<FavoriteStop> = store.getGroups().map { FavoriteStop(it.name, it) }

        /**
         * Throws IllegalStateException naming the id when the store has no such group.
         */
        private fun groupOf(groupId: Int) = checkNotNull(store.findGroup(groupId)) { "no group $groupId" }

        override suspend fun createEmptyGroup(): List<FavoriteStop> {
            store.ensureDefaultGroup(title)
            return groups()
        }

        override suspend fun addItem(item: Stop, group: Int): List<FavoriteStop> {
            store.addStop(groupOf(group), item)
            return groups()
        }

        override suspend fun addItemsToNewGroup(items: List<Stop>, group: String): List<FavoriteStop> {
            store.addStops(store.addGroup(group), items)
            return groups()
        }

        override suspend fun removeGroups(groups: IntArray): List<FavoriteStop> {
            // All ids are resolved before filtering. An unknown id therefore throws before
            // anything is replaced or saved.
            val removed = groups.map { groupOf(it) }
            store.replaceGroups(store.getGroups().filter { it !in removed })
            store.save()
            return groups()
        }

        override suspend fun removeItems(group: List<Stop>, groupSelect: Int): List<FavoriteStop> {
            val target = groupOf(groupSelect)
            // An entry is dropped when any of the given stops matches it by route key, path id and
            // stop id.
            target.entries = target.entries.filter { entry -> group.none(entry::holds) }
            store.save()
            return groups()
        }

        override suspend fun renameGroup(newTitle: String, groupIndex: Int): List<FavoriteStop> {
            groupOf(groupIndex).name = newTitle
            store.save()
            return groups()
        }

        override suspend fun reorderGroup(newIndexes: IntArray): List<FavoriteStop> {
            val current = store.getGroups()
            // Each entry of newIndexes is an old position, and groups whose positions are not
            // listed are not kept.
            store.replaceGroups(newIndexes.map { current[it] })
            store.save()
            return groups()
        }

        override suspend fun reorderGroupItem(newIndexes: IntArray, groupIndex: Int): List<FavoriteStop> {
            val target = groupOf(groupIndex)
            val current = target.entries
            // current still holds the old list, so each lookup by old index reads the order from
            // before the reassignment.
            target.entries = newIndexes.map { current[it] }
            store.save()
            return groups()
        }
    }

    companion object {
        private const val STOP = "stop"

        /**
         * Created on first access. Kotlin's default lazy is synchronized, so only one instance is
         * built.
         */
        val instance: FavoritesPreference by lazy { FavoritesPreference() }
    }
}
