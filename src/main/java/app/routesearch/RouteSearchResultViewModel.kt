/*
 * Runs route searches and history listings off the main thread and publishes the results as route
 * lists with favorite flags, a bottom action banner and an error state. Each new search cancels
 * the previous one, so only the latest result is applied. launchSearchJob computes a Status on the
 * IO dispatcher, then sets the routes, the action and the error on the main thread in that order.
 * favoriteRouteItems merges the raw results with the user's favorite groups, so the flags are
 * recomputed whenever either source changes. Group edits go through routeManage, and a failure is
 * reported through searchErrorState.
 */
package app.routesearch

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.extensions.launchSafely
import app.res.resources.R
import app.search.viewmodel2.FavoriteGroupsManager
import app.search.viewmodel2.RouteGroupManageUseCase
import app.search.viewmodel2.RouteGroupViewModel
import app.search.viewmodel2.SearchRouteUseCase
import app.theme.ThemeAccessor
import app.transit.FavoriteRoute
import app.transit.Route

import com.quatador.mobile.client.android.abu.bus.model.RouteGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult
import com.quatador.mobile.client.android.abu.bus.model.toRouteGroup
import com.quatador.mobile.client.android.abu.bus.ui.search.SearchActionLayout.SearchActionData

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RouteSearchResultViewModel(
    private val isSearchMode: Boolean,
    private val favoriteRouteUseCase: RouteGroupViewModel = RouteGroupViewModel(),
    private val routeManage: RouteGroupManageUseCase = RouteGroupManageUseCase(),
    private val searchRouteUseCase: SearchRouteUseCase = SearchRouteUseCase(
        favoriteRouteUseCase = favoriteRouteUseCase
    ),
    private val searchHistoryUseCase: FavoriteGroupsManager = FavoriteGroupsManager()
) : ViewModel() {

    /**
     * Used only by launchSearchJob to run the search lambda away from the main thread.
     */
    private val dispatcher: CoroutineDispatcher = ThemeAccessor.getIoDispatcher()

    companion object

    private val defaultAction: SearchActionData = SearchActionData.PlainActionData(R.string.route_search_result_default)

    private val noHistoryAction: SearchActionData = SearchActionData.PlainActionData(R.string.route_search_result_none)

    private val noResultAction: SearchActionData = SearchActionData.ClickableActionData(
        R.string.route_search_result_none,
        R.string.route_search_result_hint,
        R.drawable.ic_route_search_no_result_bottom_action,
        0
    )

    private val searchAction: SearchActionData = SearchActionData.ClickableActionData(
        R.string.route_search_result_default,
        R.string.route_search_result_with_query_hint,
        R.drawable.ic_route_search_route,
        1
    )

    // Errors thrown by search jobs are ignored.
    private val exceptionHandler = CoroutineExceptionHandler { _: CoroutineContext, _: Throwable -> }
    /**
     * Holds the most recent search so the next call can cancel it before its result is applied.
     */
    private var currentSearchJob: Job? = null

    /**
     * A null value means no error; every completed search overwrites it, including clearing it on
     * success.
     */
    private val errorState = MutableLiveData<SearchState?>(null)
    val searchErrorState: LiveData<SearchState?> = errorState

    /**
     * The user's favorite route groups.
     */
    val favoriteRouteListResult: LiveData<PreferenceResult<List<RouteGroup>>> = favoriteRouteUseCase.preferenceResult
    /**
     * a list shows the result, user's search based on its query
     */
    private val favoriteRoutes = MutableLiveData<List<FavoriteRoute>>()

    val favoriteRouteItems: MediatorLiveData<List<FavoriteRoute>> = MediatorLiveData()
    private val action = MutableLiveData<SearchActionData>()
    val actionLiveData: LiveData<SearchActionData> = action

    /**
     * The route keys of the routes in the user's favorite groups.
     */
    private val favoriteRouteIds = mutableSetOf<Int>()

    init {
        // The banner shows the default text before any search has run.
        action.setValue(defaultAction)

        // New search results keep the isFavorite flags they arrived with; only remoteRoutePrefId
        // is filled in for flagged routes.
        favoriteRouteItems.addSource(favoriteRoutes) { result ->
            favoriteRouteItems.setValue(
                result.toList().markFavorites()
            )
        }
        favoriteRouteItems.addSource(favoriteRouteListResult) { result ->
            val groups = result.toRouteGroup() ?: return@addSource
            // The set is cleared first so that routes removed from every group lose their flag.
            favoriteRouteIds.clear()
            groups.forEach { group -> group.routes?.forEach { favoriteRouteIds.add(it.routeKey) } }
            // For results with keys 5 and 9 and groups containing only 9, just route 9 is flagged;
            // with no results yet, an empty list is emitted.
            favoriteRouteItems.setValue(
                (favoriteRoutes.value?.map { item ->
                    item.copy(isFavorite = favoriteRouteIds.contains(item.route.routeKey))
                }?.markFavorites()) ?: listOf()
            )
        }
    }

    /**
     * True only while the banner is one of the two "none" actions set by a search or history
     * listing.
     */
    fun isEmptyState(): Boolean = action.value == noHistoryAction || action.value == noResultAction

    fun listHistory() =
        launchSearchJob {
            launchListHistory { searchRouteUseCase.searchByHistory(searchHistoryUseCase.loadGroupIds()) }
        }

    fun reload() {
        viewModelScope.launchSafely {
            routeManage.reload()
        }
    }

    /**
     * Clears the history manager before listing again, so the new listing reads from the cleared
     * state.
     */
    fun refresh() {
        searchHistoryUseCase.clear()
        listHistory()
    }

    /**
     * A failed Result sets an ErrorState; a successful one leaves the current error state
     * unchanged.
     */
    fun addRouteToGroup(route: Route, groupId: Int) {
        viewModelScope.launchSafely {
            routeManage.addRouteToGroup(route, groupId)
                .also(::setErrorStatus)
        }
    }

    fun addRouteToDefaultGroup(route: Route, groupName: String) {
        viewModelScope.launchSafely {
            routeManage.addRouteToDefaultGroup(route, groupName)
                .also(::setErrorStatus)
        }
    }

    fun removeRouteFromGroup(route: Route, groupId: Int) {
        viewModelScope.launchSafely {
            routeManage.removeRouteFromGroup(route, groupId)
                .also(::setErrorStatus)
        }
    }

    /**
     * Only updates the history manager; the shown list does not change until the next listHistory
     * call.
     */
    fun deleteRoute(groupId: Int) {
        searchHistoryUseCase.removeGroup(groupId = groupId)
    }

    fun searchWithLatestQuery() = launchRouteSearchWithQuery(searchRouteUseCase::searchWithLatestQuery)

    fun searchByCategory(category: String) = launchRouteSearchWithQuery {
        searchRouteUseCase.searchByCategory(category)
    }

    fun searchByKeyword(query: String) = launchRouteSearchWithQuery {
        searchRouteUseCase.searchByKeyword(query)
    }

    fun searchByPrefix(query: String) = launchRouteSearchWithQuery {
        searchRouteUseCase.searchByPrefix(query)
    }

    fun searchBySuffix(suffix: String) = launchRouteSearchWithQuery {
        searchRouteUseCase.searchBySuffix(suffix)
    }

    /**
     * Bundles the three outputs so that they are computed together off the main thread and applied
     * together afterwards.
     */
    private data class Status(
        val favoriteRoutes: List<FavoriteRoute>,
        val action: SearchActionData,
        val error: ErrorType?
    )

    sealed class SearchState {
        data class SearchError(val error: ErrorType) : SearchState()
        class ErrorState(val error: Throwable) : SearchState()
    }

    enum class ErrorType {
        NO_SEARCH_RESULT,
        NO_HISTORY
    }

    private fun launchSearchJob(performSearch: suspend () -> Status) {
        // Cancelling first means a slow earlier search cannot overwrite the newer one's result.
        currentSearchJob?.cancel()
        currentSearchJob = viewModelScope.launch(exceptionHandler) {
            // The search runs on the IO dispatcher; the setValue calls that follow run back on
            // viewModelScope's main dispatcher, which setValue requires. If the search throws, the
            // handler ignores the error and none of the three values change.
            val status = withContext(dispatcher) { performSearch() }
            favoriteRoutes.setValue(status.favoriteRoutes)
            action.setValue(status.action)
            errorState.setValue(status.error?.let { SearchState.SearchError(it) })
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Releases the use case when the view model is destroyed, after the scope has been
        // cancelled.
        searchRouteUseCase.release()
    }

    /**
     * An empty history gives noHistoryAction with NO_HISTORY; a non-empty one gives noResultAction
     * with no error.
     */
    private suspend fun launchListHistory(search: suspend () -> List<FavoriteRoute>) =
        search().run {
            val action = if (isEmpty()) {
                noHistoryAction
            } else {
                noResultAction
            }
            val error = if (isEmpty()) {
                ErrorType.NO_HISTORY
            } else {
                null
            }
            Status(this, action, error)
        }

    private fun launchRouteSearchWithQuery(search: suspend () -> List<FavoriteRoute>) =
        launchSearchJob {
            search().toViewState()
        }

    /**
     * The action depends only on isSearchMode. For example, search mode with zero routes yields
     * searchAction together with NO_SEARCH_RESULT.
     */
    private fun List<FavoriteRoute>.toViewState(): Status {
        val action = if (isSearchMode) {
            searchAction
        } else {
            defaultAction
        }
        val error = if (isEmpty()) {
            ErrorType.NO_SEARCH_RESULT
        } else {
            null
        }
        return Status(this, action, error)
    }

    /**
     * Only flagged routes are looked up in favoriteRouteUseCase.routeIds by routeKey. The first
     * match supplies remoteRoutePrefId, and unmatched or unflagged routes pass through unchanged.
     */
    private fun List<FavoriteRoute>.markFavorites() = map { favoriteModel ->
        if (favoriteModel.isFavorite) {
            val favoriteRoute = favoriteRouteUseCase.routeIds.find {
                it.routeKey == favoriteModel.route.routeKey
            }
            if (favoriteRoute != null) {
                favoriteModel.copy(
                    route = favoriteModel.route.copy(remoteRoutePrefId = favoriteRoute.remoteRoutePrefId)
                )
            } else {
                favoriteModel
            }
        } else {
            favoriteModel
        }
    }

    /**
     * Only failures are published; a success does not clear an earlier error.
     */
    private fun setErrorStatus(result: Result<*>) {
        result.exceptionOrNull()?.let { error ->
            errorState.setValue(SearchState.ErrorState(error))
        }
    }
}
