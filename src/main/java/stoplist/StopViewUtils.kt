package stoplist

import androidx.recyclerview.widget.LinearLayoutManager
import com.quatador.mobile.client.android.abu.bus.ui.stop.StopRecyclerView

/**
 * Returns whether the nearest stop lies outside the visible items, or null when there is no nearest stop.
 */
fun StopRecyclerView.isStopNotVisible(): Boolean? =
    computeStopNotVisible(this)

private fun computeStopNotVisible(view: StopRecyclerView): Boolean? {
    val listAdapter = view.getStopListAdapter()
    if (listAdapter == null || listAdapter.nearestStop == null) {
        return null
    }
    // A layout manager that isn't linear reports the stop as visible. Example: with items 3..7
    // visible, nearest 8 gives true and nearest 5 gives false.
    val layoutManager = view.getLayoutManager() as? LinearLayoutManager ?: return false
    val firstPosition = layoutManager.findFirstVisibleItemPosition()
    val lastPosition = layoutManager.findLastVisibleItemPosition()
    val nearestPosition = listAdapter.nearestStop!!.first
    return !(firstPosition <= nearestPosition && nearestPosition <= lastPosition)
}
