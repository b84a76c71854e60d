/*
 * The stops of a route, shown through a StopListAdapter created at init, with this view acting as
 * the OnRangeChangeListener. A range change selects the stop at its start, sets the nearest-stop
 * lock and shows that stop's action sheet. A range clear unselects every stop and releases the
 * lock. updateNearestStop does not consult the lock, so callers check isNearestStopLocked first.
 */
package com.quatador.mobile.client.android.abu.bus.ui.stop

import android.content.Context
import android.location.Location
import android.util.AttributeSet
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.alert.AlertItemBuilder
import app.alert.StopActionsHelper
import app.transit.Stop
import app.ui.core.OnRangeChangeListener
import stoplist.StopListAdapter
import stoplist.StopViewModel

/**
 * The stops of a route. A tap on a stop selects it, keeps the nearest stop from being updated and
 * shows the stop's action sheet; a long press clears that.
 */
class StopRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr), OnRangeChangeListener {

    private var nearestStopLocked = false

    init {
        adapter = StopListAdapter(this)
    }

    /**
     * Null when the adapter has been replaced with another type; every method below then does
     * nothing or returns null or false.
     */
    fun getStopListAdapter(): StopListAdapter? = adapter as? StopListAdapter

    fun setSelectedPosition(position: Int) {
        val listAdapter = getStopListAdapter() ?: return
        // Only marks this stop: other selected stops stay selected, and an out-of-range position
        // changes nothing.
        listAdapter.stops.getOrNull(position)?.selected = true
        listAdapter.notifyItemChanged(position)
    }

    fun hasSelection(): Boolean = getStopListAdapter()?.stops?.any { it.selected } == true

    fun isNearestStopLocked(): Boolean = nearestStopLocked

    fun updateNearestStop(location: Location): Pair<Int, StopViewModel>? =
        getStopListAdapter()?.updateNearestStop(location)

    fun getNearByStop(): Stop? {
        val listAdapter = getStopListAdapter() ?: return null
        // The first value of nearestStop is the stop's position in the list.
        val position = listAdapter.nearestStop?.first ?: return null
        return listAdapter.stops.getOrNull(position)?.stopEstimation?.stop
    }

    override fun onRangeChanged(start: Int, end: Int) {
        // Selection and lock come before the activity check, so they apply even when the context
        // is not an AppCompatActivity and no sheet can be shown.
        setSelectedPosition(start)
        nearestStopLocked = true
        val activity = context as? AppCompatActivity ?: return
        // Only start is used; end is ignored.
        val stop = getStopListAdapter()?.stops?.getOrNull(start)?.stopEstimation?.stop ?: return
        StopActionsHelper.showActionSheet(stop, AlertItemBuilder(activity, stop).buildPrimaryAndSecondaryAll(), activity)
    }

    override fun onRangeCleared(start: Int, end: Int) {
        val listAdapter = getStopListAdapter() ?: return
        listAdapter.stops.forEachIndexed { index, stop ->
            if (stop.selected) {
                stop.selected = false
                // Only rows that were selected are rebound.
                listAdapter.notifyItemChanged(index)
            }
        }
        nearestStopLocked = false
    }
}
