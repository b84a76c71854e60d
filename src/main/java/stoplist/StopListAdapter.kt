/*
 * Binds StopViewModel rows to StopViewHolder, where each row also receives the following stop, and
 * tracks which row is nearest the user. updateStops replaces every row, and partial binds apply
 * BusEstimation or Boolean payloads to the row model in place. updateNearestStop moves the
 * currentPosition flag to the closest stop within 500 m and records its position for the
 * fragment's scrolling and button logic.
 */
package stoplist

import android.location.Location
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ui.core.OnRangeChangeListener
import com.quatador.mobile.client.android.abu.bus.ui.stop.StopViewHolder
import estimation.BusEstimation

class StopListAdapter(
    private val onItemClickListener: OnRangeChangeListener
) : RecyclerView.Adapter<StopViewHolder>() {


    val stops = mutableListOf<StopViewModel>()

    /**
     * This holds the row position and the user location that produced it, not the stop's location.
     * It keeps its last value when a later call finds no stop in range.
     */
    var nearestStop: Pair<Int, Location>? = null
        private set

    private fun getNextStop(position: Int): StopViewModel? {
        // The last row gets null as its next stop.
        return if (position + 1 >= stops.size) null else stops[position + 1]
    }

    override fun getItemCount() = stops.size

    fun getStop(position: Int) = stops[position]

    override fun onBindViewHolder(holder: StopViewHolder, position: Int) {
        // The listener is set on every bind because holders are recycled.
        holder.setListener(onItemClickListener)
        holder.bind(getStop(position), getNextStop(position))
    }

    /**
     * Payloads are applied in order, so the latest one wins. A BusEstimation replaces the row's
     * estimation and updates it in place, a Boolean toggles the bubble, and any other type is ignored.
     */
    override fun onBindViewHolder(holder: StopViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        }
        else for (payload in payloads) {
            if (payload is BusEstimation) {
                // payloads should contain BusEstimation object and StopViewholder will update UI based on this object
                getStop(position).stopEstimation = payload
                holder.update(getStop(position), getNextStop(position))
            }
            else if (payload is Boolean) {
                    getStop(position).displayBubble = payload
                    holder.setBusIdVisible(payload)
            }
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StopViewHolder {
        return StopViewHolder(parent, onItemClickListener)
    }

    fun updateStops(list: List<StopViewModel>) {
        // The old size is read before clearing so that the removal notice covers every old row.
        // With 5 old rows and 8 new ones, rows 0..4 are removed and rows 0..7 are inserted.
        val count = stops.size
        stops.clear()
        notifyItemRangeRemoved(0, count)
        stops.addAll(list)
        notifyItemRangeInserted(0, list.size)
    }

    fun updateNearestStop(location: Location): Pair<Int, StopViewModel>? {
        val list = stops
        var previous: Pair<Int, StopViewModel>? = null
        // Scans from the end and clears only the last row that is flagged.
        for (index in list.size - 1 downTo 0) {
            if (list[index].currentPosition) {
                previous = Pair(index, list[index])
                break
            }
        }
        if (previous != null) {
            previous.second.currentPosition = false
            // Notifies the old row so it redraws without the marker.
            notifyItemChanged(previous.first)
        }
        // only stops closer than 500 meters can become the nearest one
        var minDistance = 500.0F
        var nearestIndex = -1
        for (index in 0 until list.size) {
            val distance = list[index].distanceFrom(location)
            // The comparison is strict, so a stop at exactly 500 m never qualifies and a tie keeps
            // the earlier index.
            if (distance < minDistance) {
                nearestIndex = index
                minDistance = distance
            }
        }
        val nearest = if (nearestIndex != -1) Pair(nearestIndex, list[nearestIndex]) else null
        if (nearest != null) {
            nearest.second.currentPosition = true
            notifyItemChanged(nearest.first)
            nearestStop = Pair(nearest.first, location)
        }
        return nearest
    }
}
