/*
 * Keeps a process-wide cache of providers keyed by station id. The cache is filled from the bus
 * database on first use and queried with comma-separated id lists.
 */
package app.settings

import app.notifications.BusDatabase
import app.providers.ProviderInfo
import app.providers.ProviderType

object StationCache {
    private var mStations: android.util.SparseArray<ProviderInfo> =
        android.util.SparseArray<ProviderInfo>()

    /**
     * SparseArray iterates its keys in ascending order, so append can add each entry to the end of
     * the destination.
     */
    private fun copyStations(
        destinationArray: android.util.SparseArray<ProviderInfo>,
        sourceArray: android.util.SparseArray<out ProviderInfo>
    ) {
        for (i in 0..sourceArray.size() - 1) {
            val key = sourceArray.keyAt(i)
            destinationArray.append(sourceArray.keyAt(i), sourceArray.get(key))
        }
    }

    fun clearStations() {
        mStations.clear()
    }

    fun loadStations(context: android.content.Context): android.util.SparseArray<ProviderInfo> {
        // Loads only while the cache is empty, and use closes the database even if loading throws.
        // A database with no providers leaves the cache empty, so the next call reads it again.
        if (mStations.size() == 0) {
            BusDatabase.openBusDatabase(context).use { db ->
                StationCache.copyStations(
                    mStations,
                    BusDatabase.loadProviders(db)
                )
            }
        }
        // Returns the cache itself, not a copy.
        return mStations
    }

    fun getStationsByIds(stationIds: String?, context: android.content.Context): List<ProviderInfo>? {
        if (stationIds == null || stationIds.isEmpty()) {
            return null
        }
        if (mStations.size() == 0) {
            loadStations(context)
        }
        // A non-numeric part, or an empty part as in "1,,2", throws NumberFormatException. Ids
        // missing from the cache are skipped, so the list can be empty.
        val ids = stationIds.split(",")
        val stations = java.util.ArrayList<ProviderInfo>()
        for (element in ids) {
            val key = java.lang.Integer.valueOf(element)
            mStations.get(key.toInt())?.also {
                stations.add(it)
            }
        }
        return stations
    }

    fun getStationType(stationId: Int): Region2 {
        return ProviderType.ProviderTypeLookup.fromId(stationId).toRegion()
    }
}
