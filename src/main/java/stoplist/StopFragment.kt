/*
 * Shows a list of stops in a StopRecyclerView, filled from observed BusEstimation lists, and keeps
 * the list centered on either a preselected stop or the stop nearest the user. The first update
 * loads all rows and schedules a scroll to the stop passed to newInstance. Later updates only
 * rebind the visible rows and re-run the nearest-stop check with the last known location. A shared
 * Handler holds at most one pending scroll, which is cancelled when the view or the fragment is
 * destroyed. A scroll listener fades the back-to-nearby button in and out, and tapping the button
 * smooth-scrolls back to the nearest stop.
 */
package stoplist

import android.content.Context
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import app.delegates.ParcelableBundleDelegate
import app.extensions.fadeIn
import app.extensions.fadeOut
import app.location.LocationHelper
import app.res.IdIds
import app.res.LayoutIds
import app.transit.Stop
import app.viewreference.FragmentViewReferenceFactory
import app.viewreference.LazyView
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2
import com.quatador.mobile.client.android.abu.bus.ui.stop.StopRecyclerView
import estimation.BusEstimation

open class StopFragment : Fragment() {
    /**
     * The lookup block calls requireView, so reading this before onCreateView or after the view is
     * destroyed throws.
     */
    private val recyclerView: StopRecyclerView by LazyView(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<StopRecyclerView>(IdIds.stop_recycler_view)
    }
    private val backToNearByButton: Button by LazyView(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<Button>(IdIds.back_to_nearby_button)
    }
    /**
     * This extension is visible only inside the fragment, which is why newInstance wraps the
     * assignment in with(fragment).
     */
    private var Bundle.stop: Stop? by ParcelableBundleDelegate<Stop>("bundle_key_stop")
    /**
     * Set by scrollListener on any scroll-state change, including those caused by the fragment's
     * own smooth scrolls. Once true, onLocationChanged stops auto-scrolling to the nearest stop.
     */
    private var userScrolling = false

    /**
     * One scroller is shared by the button tap and the delayed scrolls, and each use only
     * retargets it.
     */
    private val smoothScroller by lazy {
        StopSmoothScroller(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(LayoutIds.fragment_list, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The listener is added again in onViewCreated, so each view gets exactly one listener.
        recyclerView.removeOnScrollListener(scrollListener)
        // Pending runnables touch recyclerView, so they must not run after its view is gone.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        backToNearByButton.setOnClickListener { clickedView -> onBackToNearByClick(clickedView) }
        recyclerView.addOnScrollListener(scrollListener)
    }

    companion object {

        @JvmOverloads
        fun newInstance(stop: Stop? = null): StopFragment {
            val fragment = StopFragment()
            val bundle = Bundle()
            with(fragment) {
                bundle.stop = stop
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    private fun onBackToNearByClick(v: View) {
        val listAdapter = recyclerView.getStopListAdapter()
        // Nothing happens until the adapter exists and updateNearestStop has found a stop within
        // 500 m.
        if (listAdapter == null || listAdapter.nearestStop == null) {
            return
        }
        // The first element of nearestStop is the adapter position, and StopSmoothScroller centers
        // that row rather than snapping it to an edge.
        smoothScroller.targetPosition = listAdapter.nearestStop!!.first
        (recyclerView.layoutManager as LinearLayoutManager).startSmoothScroll(
            smoothScroller
        )
        // The property is null unless the host activity is a RouteActivityV2, so in that case only
        // the scroll happens.
        route?.onBackToNearByStop()
    }

    fun observeStops(stops: LiveData<List<BusEstimation>>) {
        // Re-subscribes for each new view lifecycle, so updates never reach a destroyed view and
        // the method can be called before the view exists.
        viewLifecycleOwnerLiveData.observe(this) { lifecycleOwner ->
            if (lifecycleOwner != null) stops.observe(lifecycleOwner) { busList ->
                updateStopList(busList)
            }
        }
    }

    private fun updateStopList(stops: List<BusEstimation>) {
        val listAdapter = recyclerView.getStopListAdapter() ?: return
        // An empty adapter counts as a first load. If the incoming list is also empty, the next
        // update is treated as a first load again.
        if (listAdapter.itemCount == 0) {
            listAdapter.updateStops(stops.map { StopViewModel(it) })
            var selectedPosition = -1
            val selectedStop = arguments?.stop
            if (selectedStop != null) {
                // The loop does not break, so if several rows share the stopId the last one wins:
                // with matches at 3 and 7, row 7 is selected.
                stops.forEachIndexed { index, estimation ->
                    if (estimation.stop.stopId == selectedStop.stopId) {
                        recyclerView.setSelectedPosition(index)
                        selectedPosition = index
                    }
                }
            }
            if (selectedPosition != -1) {
                // The short delay lets the inserted rows be laid out before the scroll starts.
                scrollToPositionDelayed(selectedPosition, 50, smoothScroller)
            }
        } else {
            // refresh only the rows that are currently shown
            for (i in 0 until recyclerView.childCount) {
                val child = recyclerView.getChildAt(i) ?: continue
                // A position of -1 means there is no layout manager or the child is not bound.
                val position = recyclerView.layoutManager?.getPosition(child) ?: -1
                // Rows are matched to the new list by index, and the row count is not changed. A
                // row beyond the new list's size is skipped, and the BusEstimation payload makes
                // the adapter update the row in place.
                if (position != -1 && position < stops.size) {
                    listAdapter.notifyItemChanged(position, stops[position])
                }
            }
            val location = LocationHelper.lastLocation
            if (location != null) {
                // Rebinding may have reset the rows, so the nearest-stop marker and button are
                // recomputed.
                onLocationChanged(location)
            }
        }
    }

    class StopSmoothScroller(context: Context?) : LinearSmoothScroller(context) {
        override fun calculateDtToFit(
            viewStart: Int,
            viewEnd: Int,
            boxStart: Int,
            boxEnd: Int,
            snapPreference: Int
        ): Int {
            // Returns box center minus view center, which centers the target. For a box 0..1000
            // and a view 1200..1300 the result is 500 - 1250 = -750, moving the row up by 750 px.
            // snapPreference is ignored.
            return (boxStart + (boxEnd - boxStart) / 2) -
                    (viewStart + (viewEnd - viewStart) / 2)
        }
    }

    fun onLocationChanged(location: Location) {
        // This is public and may be called while the fragment is detached, when the view lookups
        // below would fail.
        if (!isAdded) {
            return
        }
        if (recyclerView.isNearestStopLocked()) {
            return
        }
        val nearestStop = recyclerView.updateNearestStop(location)
        // The nullable result is compared with true, so a null result hides the button.
        if (recyclerView.isStopNotVisible() == true) {
            backToNearByButton.visibility = View.VISIBLE
        } else {
            backToNearByButton.visibility = View.GONE
        }
        // Auto-scroll happens only when no row is selected and no scroll has occurred yet. The
        // button is hidden because the list is about to move onto that stop.
        if (nearestStop != null && !recyclerView.hasSelection() && !userScrolling) {
            scrollToPositionDelayed(nearestStop.first, 500, smoothScroller)
            backToNearByButton.visibility = View.GONE
        }
    }

    fun getNearByStop(): Stop? {
        return recyclerView.getNearByStop()
    }

    /**
     * Handler() binds to the looper of the thread that constructs the fragment. Every scroll goes
     * through it so that all of them can be cancelled at once.
     */
    private val handler = Handler()

    private fun scrollToPositionDelayed(
        stopPosition: Int,
        delayTime: Long,
        smoothScroller: LinearSmoothScroller
    ) {
        // A newer request replaces any pending one. For example, a 500 ms nearest-stop scroll
        // posted after the 50 ms selection scroll cancels it if that scroll has not run yet.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            // The cast throws if the list uses a layout manager other than LinearLayoutManager.
            smoothScroller.targetPosition = stopPosition
            (recyclerView.layoutManager as LinearLayoutManager).startSmoothScroll(smoothScroller)
        }, delayTime)
    }

    private val route: RouteActivityV2?
        get() {
            val activity = activity
            return if (activity !is RouteActivityV2) null else activity
        }

    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            userScrolling = true
            // While the list moves, the button fades out. At rest, it shows only if the nearest
            // stop is off screen.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                val isInvisible = this@StopFragment.recyclerView.isStopNotVisible()
                // Null means there is no adapter or no nearest stop, so the button is hidden
                // without animation.
                if (isInvisible == null) {
                    backToNearByButton.visibility = View.GONE
                }
                else {
                    if (isInvisible == true) {
                        backToNearByButton.fadeIn()
                    }
                    else {
                        backToNearByButton.fadeOut()
                    }
                }
            } else {
                backToNearByButton.fadeOut()
            }
        }
    }


}
