/*
 * Forwards every edit to saved bus groups (add, remove, reorder, update, reload) to the shared
 * FavoriteBusDelegates object and returns its Result. Each mutating call takes the index of the
 * group it targets. Observers read state through the delegate's LiveData.
 */
package app.tracker

import androidx.lifecycle.LiveData
import app.favorites.bus.FavoriteBusDelegates
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteBusGroup

class TrackerRepository {
    /**
     * FavoriteBusDelegates is referenced without a constructor, so all repository instances share
     * the same delegate.
     */
    private val source = FavoriteBusDelegates

    suspend fun addItem(
        value: RemoteBusGroup.BusGroup.Bus, groupPosition: Int
    ): Result<List<RemoteBusGroup.BusGroup>> {
        return source.addItem(value, groupPosition)
    }

    suspend fun reload(): Result<List<RemoteBusGroup.BusGroup>> {
        // This repository always passes true to the delegate's reload.
        return source.reload(true)
    }

    suspend fun removeItem(
        value: RemoteBusGroup.BusGroup.Bus, groupPosition: Int
    ): Result<List<RemoteBusGroup.BusGroup>> {
        return source.removeItem(value, groupPosition)
    }

    suspend fun reorderGroupItem(order: IntArray, groupPosition: Int): Result<List<RemoteBusGroup.BusGroup>> {
        return source.reorderGroupItem(order, groupPosition)
    }

    suspend fun updateItem(
        oldValue: RemoteBusGroup.BusGroup.Bus,
        newValue: RemoteBusGroup.BusGroup.Bus,
        groupPosition: Int
    ): Result<List<RemoteBusGroup.BusGroup>> {
        return source.updateItem(oldValue, newValue, groupPosition)
    }

    /**
     * Holds a reference to the delegate's own LiveData, not a copy.
     */
    val result: LiveData<PreferenceResult<List<RemoteBusGroup.BusGroup>>> = source.result
}
