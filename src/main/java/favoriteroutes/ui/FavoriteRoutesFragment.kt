package favoriteroutes.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.extensions.sendYi13nEvent
import app.favorites2.FavoriteRouteAdapter
import app.favorites2.FavoriteViewHolder
import analytics.LogSource
import app.res.R
import app.resources3.dpToPxFloat
import app.resources3.getDimenSize
import app.transit.FavoriteRoute
import app.transit.Route
import app.ui.core.ActionListener
import app.viewreference.FragmentViewReferenceFactory
import app.viewreference.LazyView
import bus.search.ui.SearchEventHandler
import com.quatador.mobile.client.android.abu.bus.search.favorite.sort.FavoriteRouteSortActivity
import com.quatador.mobile.client.android.abu.bus.ui.search.SearchActionLayout
import com.quatador.mobile.client.android.abu.bus.ui.view.BusEmptyView

/**
 * A [Fragment] subclass.
 * Use the [FavoriteRoutesFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class FavoriteRoutesFragment : Fragment() {

    /**
     * The host context implements these callbacks; when it does not, each call below is skipped.
     */
    interface FavoriteRouteActions {
        fun onRemove(favoriteRoute: FavoriteRoute)
        fun onMoveToGroup(favoriteRoute: FavoriteRoute, targetGroupId: Int)
        fun onSetAlert(favoriteRoute: FavoriteRoute, alertEnabled: Boolean)
    }

    private val recyclerView by LazyView(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<RecyclerView>(R.id.recycler_view)
    }

    private val emptyView by LazyView(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<BusEmptyView>(R.id.empty_view)
    }

    private val searchActionLayout by LazyView(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<SearchActionLayout>(R.id.search_action_layout)
    }

    /**
     * These three are cast from the context on every read, so they are null while the fragment is
     * detached and the calls on them then do nothing.
     */
    private val hostListener: ActionListener?
        get() {
            return context as? ActionListener
        }

    private val actions: FavoriteRouteActions?
        get() = context as? FavoriteRouteActions

    private val pageListener: SearchEventHandler?
        get() = context as? SearchEventHandler

    /**
     * Updates the routes on the screen based on the provided clusterId and favoriteRoutes.
     *
     * @param clusterId The id of the cluster.
     * @param favoriteRoutes The list of favorite routes.
     */
    private fun updateRoutes(clusterId: Int, favoriteRoutes: List<FavoriteRoute>) {
        (recyclerView.adapter as? FavoriteRouteAdapter)?.submitList(favoriteRoutes)
        // With no routes, the header has only a title with no sort action, and the empty view
        // shows the empty-state icon and title.
        if (favoriteRoutes.isEmpty()) {
            searchActionLayout.showAction(
                    SearchActionLayout.SearchActionData.PlainActionData(R.string.favorite_routes_action_title))
            emptyView.stateBuilder().image(R.drawable.ic_favorite_routes_empty)
                    .title(getString(R.string.favorite_routes_empty_title)).build().show()
        } else {
            // With routes, the header gets a clickable sort action and the empty view is set to
            // plain.
            searchActionLayout.showAction(
                    SearchActionLayout.SearchActionData.ClickableActionData(
                            R.string.favorite_routes_action_title,
                            R.string.favorite_routes_action_sort,
                            R.drawable.ic_sort,
                            1)) {
                sendYi13nEvent("bus_route_sort") {
                    setSource(LogSource.RouteSearch)
                }
                // The activity can be null if the fragment is detached when the action is clicked,
                // and then no screen is started.
                activity?.also { activity ->
                    activity.startActivity(Intent(activity, FavoriteRouteSortActivity::class.java).also {
                        // The clusterId here is the one from the update that set up this action,
                        // so the sort screen opens for the cluster last bound.
                        it.putExtras(FavoriteRouteSortActivity.createExtras(clusterId))
                    })
                }
            }
            emptyView.clear()
        }
    }

    /**
     * Observes the favorite routes and updates the routes.
     *
     * @param favoriteRoutes LiveData containing a list of FavoriteRoute objects.
     * @param clusterId Int representing the cluster ID.
     * @param lifecycleOwner LifecycleOwner object.
     */
    private fun observeRoutes(
            favoriteRoutes: LiveData<List<FavoriteRoute>>?,
            clusterId: Int,
            lifecycleOwner: LifecycleOwner,
    ) {
        // A null LiveData registers nothing, so the list keeps whatever was submitted from the
        // arguments.
        favoriteRoutes?.observe(lifecycleOwner) {
            updateRoutes(clusterId, it)
        }
    }

    /**
     * Binds the given favorite routes and cluster ID to the view lifecycle owner.
     *
     * @param favoriteRoutes Observable list of favorite routes.
     * @param clusterId ID of the cluster.
     */
    fun bindRoutes(favoriteRoutes: LiveData<List<FavoriteRoute>>?, clusterId: Int) {
        // This observes the view lifecycle owner rather than the data directly. Each new view then
        // gets its own observer tied to that view's lifecycle, and bindRoutes may be called before
        // the view exists.
        viewLifecycleOwnerLiveData.observe(this) {
            if (it != null) observeRoutes(favoriteRoutes, clusterId, it)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?,
    ): View? {
        // attachToRoot is false because the fragment manager adds the view to its container
        // itself.
        return inflater.inflate(R.layout.fragment_favorite_routes, container, false)
    }

    /**
     * Setup Recyclerview after view created
     */
    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)

        // The adapter must be set before the argument routes are submitted at the end, since that
        // submit and updateRoutes reach the adapter only through this cast.
        recyclerView.adapter = FavoriteRouteAdapter(object : FavoriteViewHolder.Listener {
            override fun onItemClick(favoriteRoute: FavoriteRoute) {
                actions?.onRemove(favoriteRoute)
                pageListener?.onNavigateUp()
            }

            override fun onFavoriteClick(favoriteRoute: FavoriteRoute) {
                // Without arguments, neither the move nor the filter change happens.
                arguments?.also { bundle ->
                    val currentGroupId = bundle.extractGroupId()
                    actions?.onMoveToGroup(favoriteRoute, currentGroupId)
                    pageListener?.onFilterChanged()
                }
            }

            override fun onItemLongClick(favoriteRoute: FavoriteRoute) {
                actions?.onSetAlert(favoriteRoute, false)
            }
        })
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        // The divider is 1 dp thick and uses a margin from a dimension resource.
        recyclerView.addItemDecoration(
                FavoriteRouteAdapter.ItemDividerDecoration(
                        ContextCompat.getColor(requireActivity(), R.color.favorite_route_divider),
                        1.dpToPxFloat(),
                        R.dimen.favorite_route_divider_margin.getDimenSize()
                ))

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                hostListener?.onRefresh()
            }
        })

        // show the routes passed in the arguments
        arguments?.extractRoutes()?.also { routes ->
            (recyclerView.adapter as? FavoriteRouteAdapter)?.submitList(
                    routes.map { FavoriteRoute(it, true) })
        }
    }

    companion object {
        /**
         * Creates a new instance of [FavoriteRoutesFragment] with the given parameters.
         *
         * @param routes an [ArrayList] of [Route] objects
         * @param groupId an integer representing the group id
         * @return a new instance of [FavoriteRoutesFragment]
         */
        fun newInstance(routes: ArrayList<Route>, groupId: Int): FavoriteRoutesFragment {
            // Routes and group id travel in the arguments bundle, which the fragment manager
            // restores when the fragment is recreated.
            val fragment = FavoriteRoutesFragment()
            fragment.arguments = Bundle().also { bundle ->
                bundle.attachRoutes(routes)
                bundle.attachGroupId(groupId)
            }
            return fragment
        }
    }
}
