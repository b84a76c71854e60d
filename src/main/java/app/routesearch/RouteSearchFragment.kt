/*
 * Shows route search results and search history as a list of favorite-route rows, and sends row
 * taps, star toggles and long presses to the fragment-scoped view model and to the hosting
 * context's callback interfaces. The activity-scoped search model publishes the current query,
 * which picks the view model's search or history load. The view model's LiveData then drive the
 * list, the empty or error view and the action bar. A confirmation dialog and a fragment-result
 * listener share one key, so confirming a history wipe refreshes the results.
 */
package app.routesearch

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adconfig.AdConfig
import app.R
import app.delegates.BooleanBundleDelegate
import app.dialog.CommonDialogFragment
import app.extensions.setFragmentResultListener
import app.extensions.showFragmentThrowable
import app.favorites2.FavoriteRouteAdapter
import app.favorites2.FavoriteViewHolder
import app.resources3.DimensionUtils
import app.routesearch.RouteSearchResultViewModel.ErrorType
import app.routesearch.RouteSearchResultViewModel.SearchState
import app.settings.AppSettings
import app.transit.FavoriteRoute
import app.ui.core.ActionListener
import app.viewreference.FragmentViewReferenceFactory
import app.viewreference.LazyView
import bus.search.ui.SearchEventHandler
import bus.search.ui.SearchViewModel
import com.quatador.mobile.client.android.abu.bus.ads.AdController
import com.quatador.mobile.client.android.abu.bus.ads.BannerFragment
import com.quatador.mobile.client.android.abu.bus.model.Key
import com.quatador.mobile.client.android.abu.bus.ui.search.SearchActionLayout
import com.quatador.mobile.client.android.abu.bus.ui.view.BusEmptyView
import com.quatador.mobile.client.android.abu.bus.search.RouteSearchActivity
import favoriteroutes.ui.FavoriteRoutesFragment

class RouteSearchFragment : Fragment() {

    /**
     * Scoped to this fragment and built by a factory given the app settings, so it is recreated
     * along with the fragment.
     */
    private val searchViewModel: RouteSearchResultViewModel by viewModels {
        RouteSearchViewModelFactory(AppSettings.get())
    }
    /**
     * Scoped to the activity, so the query it publishes can come from other screens of the same
     * activity.
     */
    private val historyViewModel by activityViewModels<SearchViewModel>()

    /**
     * Looked up on first access; requireView throws if this is read before onCreateView or after
     * the view is gone.
     */
    private val recyclerView: RecyclerView by LazyView(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<RecyclerView>(R.id.recycler_view)
    }
    private val emptyView: BusEmptyView by LazyView(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<BusEmptyView>(R.id.empty_view)
    }
    private val searchActionLayout: SearchActionLayout by LazyView(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<SearchActionLayout>(R.id.search_action_layout)
    }

    /**
     * Boolean extension on Bundle stored under KEY_BUNDLE_LIST_HISTORY, with false passed to the
     * delegate; it is private, so only this class (newInstance, onViewCreated) can use it.
     */
    private var Bundle.listHistory: Boolean by BooleanBundleDelegate(KEY_BUNDLE_LIST_HISTORY, false)

    private val adController = AdController()

    /**
     * Each getter re-reads context on every call, so it yields null once detached or if the host
     * lacks the interface, and the ?. calls are then skipped.
     */
    private val findCallbacks get() = context as? SearchEventHandler
    private val findNavigator get() = context as? ActionListener
    private val findFavoriteListener get() = context as? FavoriteRoutesFragment.FavoriteRouteActions

    /**
     * Enter slides in from one parent height above down to its place; exit slides up by one parent
     * height. Both ignore transit and nextAnim.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation {
        val anim = if (enter) {
            TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0f
            )
        } else {
            TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, -1.0f
            )
        }
        anim.duration = 500 // time duration in milliseconds
        return anim
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.route_search_fragment_content, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The ad is added before the list setup; it goes into a separate container of the inflated
        // layout.
        showBannerAd(view)
        recyclerView.itemAnimator = null
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        // The listener closes over the view model, so clicks always act on its current state.
        recyclerView.adapter = FavoriteRouteAdapter(object : FavoriteViewHolder.Listener {
            override fun onItemClick(favoriteRoute: FavoriteRoute) {
                // Order: the host is told of the removal and navigated first, and only then is the
                // route deleted through the view model.
                findFavoriteListener?.onRemove(favoriteRoute)
                if (searchViewModel.isEmptyState) {
                    findCallbacks?.onSearchClick()
                } else {
                    findCallbacks?.onBack()
                }
                searchViewModel.deleteRoute(favoriteRoute.route.routeKey)
            }

            override fun onFavoriteClick(favoriteRoute: FavoriteRoute) {
                val route = favoriteRoute.route
                val groups = searchViewModel.favoriteRoutesResult.value?.data

                // Example: with no groups the route goes into a newly named default group; with
                // exactly one group the star toggles membership in it; with two or more nothing
                // happens here.
                when (groups?.size ?: 0) {
                    0 -> {
                        searchViewModel.addRouteToDefaultGroup(route, getString(R.string.route_group_favorite))
                        findCallbacks?.onClear()
                    }
                    1 -> {
                        // Returns silently if the single group has a null id.
                        searchViewModel.favoriteRoutesResult.value?.data?.getOrNull(0)?.id?.let { groupId ->
                            if (favoriteRoute.isFavorite) {
                                searchViewModel.removeRouteFromGroup(route, groupId)
                                findCallbacks?.onFilterChanged()
                            } else {
                                searchViewModel.addRouteToGroup(route, groupId)
                                findCallbacks?.onClear()
                            }
                        }
                    }
                    else -> {}
                }
            }

            override fun onItemLongClick(favoriteRoute: FavoriteRoute) {
                findFavoriteListener?.onSetAlert(favoriteRoute, searchViewModel.isEmptyState)
            }
        })
        recyclerView.addItemDecoration(
            FavoriteRouteAdapter.ItemDividerDecoration(
                ContextCompat.getColor(requireActivity(), R.color.dimen_size),
                DimensionUtils.dpToPxFloat(1),
                DimensionUtils.getDimenSize(R.dimen.dimen14)
            )
        )
        // Fires on every scroll state change (idle, dragging, settling), so the host's onRefresh
        // may run several times per gesture.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                findNavigator?.onRefresh()
            }
        })

        // Observers are bound to viewLifecycleOwner so they stop when the view is destroyed and
        // are re-added on recreation.
        searchViewModel.favoriteRouteItems.observe(viewLifecycleOwner, ::onRoutesChanged)
        searchViewModel.searchStatus.observe(viewLifecycleOwner, ::onSearchStateChanged)
        searchViewModel.actionState.observe(viewLifecycleOwner, ::onSearchActionChanged)
        // Set only by newInstance; without arguments, history is loaded only once the query
        // observer sees empty text.
        arguments?.also {
            if (it.listHistory) {
                searchViewModel.loadHistory()
            }
        }
        historyViewModel.searchType.observe(viewLifecycleOwner, ::onSearchKeyChanged)

        // Keyed like the dialog built in onSearchActionChanged, and both use
        // parentFragmentManager, so a confirmed wipe lands here.
        parentFragmentManager.setFragmentResultListener(
            KEY_ARG_ACTION_DELETE_HISTORY,
            viewLifecycleOwner
        ) {
            searchViewModel.refresh()
        }
    }

    private fun onRoutesChanged(favoriteRouteItems: List<FavoriteRouteItem>?) {
        (recyclerView.adapter as? FavoriteRouteAdapter)?.apply {
            // Elvis binds tighter than !=, so a null list counts as size 0. Example: 3 shown rows,
            // 5 new rows, so changed is true and the list jumps to the top; 3 and 3 keeps the
            // scroll position.
            val changed = itemCount != favoriteRouteItems?.size ?: 0
            submitList(favoriteRouteItems)
            if (changed) {
                (recyclerView.layoutManager as LinearLayoutManager).scrollToPosition(0)
            }
        }
    }

    private fun onSearchStateChanged(searchState: SearchState?) {
        // Any state other than null and the two error types leaves the empty view as it was.
        when (searchState) {
            null -> {
                emptyView.clear()
            }
            is SearchState.SearchErrorState -> {
                when (searchState.error) {
                    ErrorType.NO_SEARCH_RESULT -> {
                        emptyView.stateBuilder()
                            .image(R.drawable.ic_search)
                            .title(getString(R.string.title_no_search_result))
                            .subtitle(getString(R.string.description_no_search_result))
                            .show()
                    }
                    ErrorType.NO_HISTORY -> {
                        emptyView.stateBuilder()
                            .image(R.drawable.ic_history)
                            .title(getString(R.string.title_no_search_history))
                            .show()
                    }
                }
            }
            is SearchState.ErrorState -> {
                // Errors other than the two empty-result cases are handed to the shared throwable
                // display.
                showFragmentThrowable(searchState.error)
            }
        }
    }

    private fun onSearchActionChanged(actionData: SearchActionLayout.SearchActionData) {
        searchActionLayout.showAction(actionData) {
            // The action index comes from SearchActionLayout: 0 asks to clear history, 1 opens the
            // result text.
            when (it) {
                0 -> {
                    CommonDialogFragment.Builder.createConfirmation(
                        getString(R.string.title_confirm_clean_search_history),
                        getString(R.string.message_confirm_clean_search_history),
                        requireContext(),
                        KEY_ARG_ACTION_DELETE_HISTORY
                    ).build()
                        .show(parentFragmentManager, "fragment_dialog_clean_history")
                    // Called as soon as the dialog appears, before the user confirms; the actual
                    // refresh waits for the fragment result.
                    findCallbacks?.onCleanHistoryClick()
                }
                1 -> {
                    findCallbacks?.onQueryChanged("search_result_text")
                    (activity as? RouteSearchActivity)?.onSearchResultTextClick()
                }
            }
        }
    }

    private fun onSearchKeyChanged(search: Key.SearchType) {
        // Empty text always means history, whatever the search type.
        if (search.text.isEmpty()) {
            searchViewModel.loadHistory()
        } else {
            // Actions other than these four are ignored.
            when (search.searchType) {
                Key.Action.SearchKeyword -> {
                    searchViewModel.searchByKeyword(search.text)
                }
                Key.Action.SearchSuffix -> {
                    searchViewModel.searchBySuffix(search.text)
                }
                Key.Action.SearchPrefix -> {
                    searchViewModel.searchByPrefix(search.text)
                }
                Key.Action.SearchCategory -> {
                    searchViewModel.searchByCategory(search.text)
                }
                else -> {}
            }
        }
    }

    private fun showBannerAd(view: View) {
        // Skipped while detached; replace with a fixed tag keeps at most one banner in the
        // container when the view is recreated.
        activity?.let { activity ->
            childFragmentManager.beginTransaction()
                .replace(
                    R.id.ad_container,
                    BannerFragment.newInstance(true, placement = AdConfig.Placement.RouteSearchResult),
                    "TAG_ROUTE_SEARCH_RESULT_AD"
                ).commit()
        }
    }

    /**
     * Entry points for the host; resetSearch reloads the view model, reloadRoutes reruns the
     * latest query.
     */
    fun resetSearch() {
        searchViewModel.reload()
    }

    fun reloadRoutes() {
        searchViewModel.searchWithLatestQuery()
    }

    companion object {

        private const val KEY_BUNDLE_LIST_HISTORY = "bundle_key_list_history"

        private const val KEY_ARG_ACTION_DELETE_HISTORY = "dialog_action_delete_history"

        /**
         * The flag goes through the Bundle extension so it survives recreation together with the
         * fragment's arguments.
         */
        fun newInstance(listHistory: Boolean): RouteSearchFragment {
            return RouteSearchFragment().apply {
                arguments = Bundle().apply {
                    this.listHistory = listHistory
                }
            }
        }
    }
}
