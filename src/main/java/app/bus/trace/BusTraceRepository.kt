/*
 * Forwards to FavoriteBusDelegates, exposing its result LiveData and suspending on its reload and
 * addItem.
 */
package app.bus.trace

import androidx.lifecycle.LiveData
import app.favorites.bus.FavoriteBusDelegates
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteBusGroup

class BusTraceRepository {
    private val traceStore: FavoriteBusDelegates = FavoriteBusDelegates

    val preferenceResult: LiveData<PreferenceResult<List<RemoteBusGroup.BusGroup>>> = traceStore.result

    suspend fun reload() = traceStore.reload()

    suspend fun addBus(busItem: RemoteBusGroup.BusGroup.Bus, busRouteType: Int) =
        traceStore.addItem(busItem, busRouteType)
}
