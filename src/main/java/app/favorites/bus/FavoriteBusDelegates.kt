/*
 * Keeps favorite buses in one of two forms, picked by createDelegate: a remote delegate that calls
 * a BusGroupApi client and a local delegate backed by a BusStore on the device. Every add, update,
 * remove and reorder returns the whole bus group list rather than the changed item. The remote
 * delegate keeps a cached group list that createEmptyGroup fills from the server, and edits patch
 * that cache after the server call. The local delegate shows all stored buses as one group and
 * saves, then reloads, the store after each change.
 */
package app.favorites.bus

import app.storage.BusStore
import app.model.LocalBus
import app.api.BusGroupApi
import app.api.MigrationStatusApi
import app.context.ContextHolder
import app.favorites3.FavoriteService
import app.favorites3.FavoriteService.FavoriteDelegate
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteBusGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteBusGroup.BusGroup.Bus

object FavoriteBusDelegates : FavoriteService<RemoteBusGroup.BusGroup, Bus>() {

    /**
     * Clears the inherited updating flag when the object is first initialized.
     */
    init {
        updating = false
    }

    /**
     * A new delegate is built on every call, so two remote delegates never share their cached
     * groups.
     */
    override fun createDelegate(remote: Boolean): FavoriteDelegate<RemoteBusGroup.BusGroup, Bus> {
        return if (remote) RemoteBusDelegate()
        else LocalBusDelegate()
    }

    class RemoteBusDelegate(private val client: BusGroupApi = MigrationStatusApi.defaultClient) :
        FavoriteDelegate<RemoteBusGroup.BusGroup, Bus>() {

        private val label = "remote bus"
        /**
         * Stays empty until createEmptyGroup runs, so edits made earlier find no group: remove,
         * update and reorder then refetch, while add returns the empty list.
         */
        private var groups: List<RemoteBusGroup.BusGroup> = listOf()
        override val typeName: String = label

        private fun indexOfBus(list: List<Bus>, localId: Int) =
            list.indexOfFirst { bus -> bus.id == localId }

        private fun indexOfGroup(list: List<RemoteBusGroup.BusGroup>, groupId: Int) =
            list.indexOfFirst { group -> group.id == groupId }

        /**
         * Here position is a group id, matched against group.id, not a list index. For example,
         * removing bus 5 from group 7 holding [3, 5, 9] leaves [3, 9] with busCount and totalBuses
         * set to 2. If the group or bus is not cached, the full list is fetched again instead.
         */
        override suspend fun removeItem(item: Bus, position: Int): List<RemoteBusGroup.BusGroup> {
            // Throws IllegalStateException before any network call when the bus has no id.
            val busId = checkNotNull(item.id) { "bus id should not be null" }

            client.deleteBusItem(position, busId)

            val groupIndex = indexOfGroup(groups, position)
            if (groupIndex != -1) {
                val index = groups[groupIndex].buses?.let { indexOfBus(it, busId) } ?: -1
                if (index != -1) {
                    val list = groups[groupIndex].buses.orEmpty().toMutableList().apply { removeAt(index) }
                    groups = groups.toMutableList().apply {
                        this[groupIndex] =
                            this[groupIndex].copy(
                                buses = list,
                                busCount = list.size,
                                totalBuses = list.size
                            )
                    }
                    return groups
                }
            }
            return createEmptyGroup()
        }

        override suspend fun updateItem(originItem: Bus, updateItem: Bus, position: Int): List<RemoteBusGroup.BusGroup> {
            val busId = checkNotNull(originItem.id) { "busId should not be null" }

            // The bus returned by the server, not updateItem, is stored in the cache; the counts
            // stay as they are because the list size does not change.
            val updatedBus = client.updateBusItem(updateItem, position, busId)

            val groupIndex = indexOfGroup(groups, position)
            if (groupIndex != -1) {
                val busIndex = groups[groupIndex].buses?.let { indexOfBus(it, busId) } ?: -1
                if (busIndex != -1) {
                    groups = groups.toMutableList().apply {
                        this[groupIndex] = this[groupIndex].copy(
                            buses = this[groupIndex].buses.orEmpty().toMutableList().apply {
                                set(busIndex, updatedBus)
                            }
                        )
                    }
                    return groups
                }
            }
            return createEmptyGroup()
        }

        override suspend fun addItem(item: Bus, position: Int): List<RemoteBusGroup.BusGroup> {
            // The server's returned bus is appended, not the argument. When the group is not
            // cached, the cache is returned unchanged without a refetch.
            val new = client.addBusItem(item, position)

            val groupIndex = indexOfGroup(groups, position)
            if (groupIndex != -1) {
                val originBuses = groups[groupIndex].buses.orEmpty().toMutableList().apply { add(new) }
                val changedBuses = originBuses.toList()
                groups = groups.toMutableList().apply {
                    this[groupIndex] = groups[groupIndex].copy(
                        buses = changedBuses,
                        busCount = changedBuses.size,
                        totalBuses = changedBuses.size
                    )
                }
            }
            return groups
        }

        /**
         * Indices name positions in the cached bus list in their new order. For example, buses [A,
         * B, C] with indices [2, 0] become [C, A], so B is dropped, and [0, 0] would give [A, A].
         */
        override suspend fun reorderGroupItem(indices: IntArray, position: Int): List<RemoteBusGroup.BusGroup> {
            val groupIndex = indexOfGroup(groups, position)
            if (groupIndex == -1) return createEmptyGroup()

            // Indices outside the group's bus list are skipped
            val buses = indices.map { groups[groupIndex].buses?.getOrNull(it) }.filterNotNull()
            val updatedGroup =
                groups[groupIndex].copy(buses = buses, busCount = buses.size, totalBuses = buses.size)
            client.updateBusGroup(updatedGroup, position)

            groups = groups.toMutableList().apply {
                this[groupIndex] = this[groupIndex].copy(buses = buses)
            }
            return groups
        }

        override suspend fun createEmptyGroup(): List<RemoteBusGroup.BusGroup> {
            // Despite the name, this fetches every group from the server and replaces the cache
            // with it.
            groups = client.getBusGroups().busGroups
            return groups
        }
    }

    /**
     * Every method here ignores the position argument.
     */
    class LocalBusDelegate : FavoriteDelegate<RemoteBusGroup.BusGroup, Bus>() {

        private val label = "local bus"
        override val typeName: String = label
        /**
         * The store is built from ContextHolder.context when the delegate is created.
         */
        private val store = BusStore(ContextHolder.context)

        /**
         * Matches on alias and license plate together, because buses built by buildGroups carry no
         * id.
         */
        private fun indexOfBus(list: List<LocalBus>?, bus: Bus, ): Int =
            list.orEmpty().indexOfFirst { it.alias == bus.alias && it.licensePlate == bus.licensePlate }

        private fun reloadGroups(busStore: BusStore): List<RemoteBusGroup.BusGroup> {
            // Saving before loading means the rebuilt groups come from the store's contents after
            // the write.
            busStore.save()
            busStore.load()
            return buildGroups(busStore.getBuses().orEmpty())
        }

        // Local buses are shown as a single group with id 0
        private fun buildGroups(list: List<LocalBus>) = listOf(
            RemoteBusGroup.BusGroup(
                id = 0,
                title = title,
                buses = list.map { localBus -> Bus(localBus.alias, localBus.licensePlate, null) }
            )
        )

        override suspend fun removeItem(item: Bus, position: Int): List<RemoteBusGroup.BusGroup> {
            // Check if the element exists
            val index = indexOfBus(store.getBuses(), item)
            if (index != -1) {
                // The existence check uses alias and plate, but the removal is keyed by plate
                // alone.
                store.remove(item.licensePlate)
            }
            return reloadGroups(store)
        }

        override suspend fun updateItem(originItem: Bus, updateItem: Bus, position: Int): List<RemoteBusGroup.BusGroup> {
            // Check if the element exists
            val index = indexOfBus(store.getBuses(), originItem)
            if (index != -1) {
                val localBus = store.getBuses()?.get(index)
                // Changes the stored LocalBus object in place; the save in reloadGroups then
                // writes it.
                localBus?.update(updateItem.alias, updateItem.licensePlate)
            }
            return reloadGroups(store)
        }

        override suspend fun addItem(item: Bus, position: Int): List<RemoteBusGroup.BusGroup> {
            // No duplicate check is made, so adding the same bus twice stores it twice.
            store.add(LocalBus(item.alias, item.licensePlate))
            return reloadGroups(store)
        }

        override suspend fun reorderGroupItem(indices: IntArray, position: Int): List<RemoteBusGroup.BusGroup> {
            val list = store.getBuses().orEmpty()
            // Unlike the remote version, an index outside the stored list throws
            // IndexOutOfBoundsException; with three buses, indices [0, 3] fail.
            store.replaceAll(indices.map { list[it] })
            return reloadGroups(store)
        }

        override suspend fun createEmptyGroup(): List<RemoteBusGroup.BusGroup> {
            // Only loads the store, without saving first, and rebuilds the single group.
            store.load()
            return buildGroups(store.getBuses().orEmpty())
        }
    }
}
