/*
 * Gathers three place-search sources: a local POI history store, a stop search over a copy of the
 * bus database, and a remote gossip API queried by text, limit and coordinate. Stop and history
 * searches are marked for worker threads.
 */
package app.place2

import androidx.annotation.WorkerThread
import app.api2.GossipApi
import app.api2.GossipRetrofit
import app.context.ContextHolder
import app.notifications.BusDatabase
import app.transit.Stop
import com.google.android.gms.maps.model.LatLng
import com.quatador.mobile.client.android.abu.bus.model.POIData

class PlaceSearchResultRepository(private val gossipAPIService: GossipApi = GossipRetrofit.api, private val localHistory: PoiHistoryStore = PoiHistoryStore()) {

    fun clearLocalHistory() = localHistory.clear()

    @WorkerThread
    fun searchLocalHistory(query: String) = localHistory.search(query)

    @WorkerThread
    fun searchSavedPlaces(keyword: String): List<Stop> {
        val dataStore = BusDatabase
        // The database copy is closed by use once searchStops returns.
        return dataStore.openBusDatabaseCopy(ContextHolder.context).use { ds -> dataStore.searchStops(ds, keyword) }
    }

    suspend fun searchRemoteGossipData(zh: String, limit: Int, location: LatLng): List<POIData> {
        // The location is sent as one "lat,lng" string, for example "25.03,121.56"; a failed call
        // gives null through getOrNull and ends as an empty list.
        val result = gossipAPIService.getGossip(zh, limit.toString(), "${location.latitude},${location.longitude}").getOrNull()
        val r2 = result?.toPOIResult()?.result
        return r2 ?: emptyList()
    }

    fun addToHistory(poiData: POIData) = localHistory.add(poiData)
}
