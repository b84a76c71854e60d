/*
 * Backs a route search screen by passing each UI request to injected helpers. Search requests go
 * through launchSearchJob, which runs the query on the I/O dispatcher and publishes the loading
 * flag and action layout as StateFlows. Group edits run in launchSafely and write any failure into
 * mutableErrors. The errors MediatorLiveData forwards that value and also turns a non-null failure
 * into a dialog through routeSearchDialog, whose UI state is exposed as events. Re-login calls are
 * delegated to accountValidator.
 */
package com.quatador.mobile.client.android.abu.bus.search

import account.relogin.DashboardRepository
import account.relogin.ReLoginFlow
import app.theme.ThemeAccessor
import app.extensions.launchSafely
import app.search.viewmodel2.AppPromoCheck
import app.search.viewmodel2.FavoriteGroupsManager
import app.search.viewmodel2.RouteGroupManageUseCase
import app.search.viewmodel2.RouteGroupViewModel
import app.search.viewmodel2.SearchActionStates
import app.search.viewmodel2.SearchRouteUseCase
import app.search.viewmodel2.SearchStateViewModel
import app.transit.FavoriteRoute
import app.transit.Route
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quatador.mobile.client.android.abu.bus.model.preference.ErrorCode
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.ImmutableSet
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import promotion.popup.PromotionPopUp

/**
 * Default arguments build the collaborators in order, so the default routeSearchDialog receives
 * appPromoUseCase and the default routeSearch receives favorites as its favoriteRouteDao. The
 * constructor is internal, so code outside the module gets instances through ViewModelFactory.
 */
class RouteSearchComposeViewModel internal constructor(
    private val isSignedIn: Boolean,
    private val accountValidator: ReLoginFlow = ReLoginFlow(),
    private val appPromoUseCase: AppPromoCheck = AppPromoCheck(),
    private val routeSearchDialog: SearchStateViewModel = SearchStateViewModel(appPromoUseCase),
    private val favorites: RouteGroupViewModel = RouteGroupViewModel(),
    private val routeGroups: RouteGroupManageUseCase = RouteGroupManageUseCase(),
    private val routeSearch: SearchRouteUseCase = SearchRouteUseCase(favoriteRouteDao = favorites),
    private val searchHistory: FavoriteGroupsManager = FavoriteGroupsManager(),
    private val createAction: SearchActionStates = SearchActionStates(),
) : ViewModel(), DashboardRepository {

    /**
     * Sealed set of events for the screen; data variants carry their payload, and object variants
     * carry none.
     */
    sealed class ViewEvent {
        data class PromotionEvent(val popUp: PromotionPopUp) : ViewEvent()

        data class AccountEvent(val event: ReLoginFlow.ReLoginStep) : ViewEvent()
        data class CitySelectEvent(val options: Pair<ImmutableList<String>, ImmutableSet<Int>>) : ViewEvent()
        data class RouteEvent(val favoriteRoute: FavoriteRoute, val fromHistory: Boolean) : ViewEvent()

        object CloseEvent : ViewEvent()
        object RetryEvent : ViewEvent()
        object DismissEvent : ViewEvent()

        data class ErrorEvent(val errorCode: ErrorCode) : ViewEvent()
    }


    /**
     * Passes the sign-in flag to the constructor; modelClass is not inspected, so the result is
     * cast to T unchecked.
     */
    class ViewModelFactory(private val isSignedIn: Boolean) : ViewModelProvider.Factory {

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return RouteSearchComposeViewModel(this.isSignedIn) as T
        }
    }

    /**
     * Tracks one search job at a time so that a new search can cancel the previous one.
     */
    private var searchJob: Job? = null

    /**
     * Stays null until setFontScale is called.
     */
    private val mutableFontScale = MutableStateFlow<Float?>(null)
    val fontScale: StateFlow<Float?> = mutableFontScale.asStateFlow()

    val events = routeSearchDialog.getUiState()

    private val mutableErrors = MutableLiveData<Throwable>()

    // Every reported failure is also shown as an error dialog.
    val errors: LiveData<Throwable?> = MediatorLiveData<Throwable?>().also { merged ->
        merged.addSource(mutableErrors) {
            // A null value, as set by clearErrors or by a successful group edit, skips the dialog
            // but is still forwarded below, so observers see the error cleared.
            if (it != null) {
                // Only PreferenceException carries its own code; any other throwable shows
                // ErrorCode.Unspecified.
                val code = (it as? PreferenceException)?.error ?: ErrorCode.Unspecified
                showError(code)
            }
            merged.value = it
        }
    }

    val favoriteGroups = favorites.getGroups()
    val routeGroupResult = favorites.getPreferenceResult()

    private val dispatcher = ThemeAccessor.getIoDispatcher()
    private val mutableLoading = MutableStateFlow(false)
    val isLoading = mutableLoading.asStateFlow()

    private val mutableActionLayout = MutableStateFlow(SearchActionStates.defaultState)
    val actionLayout = mutableActionLayout.asStateFlow()

    // Failures of search jobs are ignored.
    private val exceptionHandler = CoroutineExceptionHandler { _, _ -> }

    /**
     * The loading flag is raised only for refreshes (history listing). Keyword, prefix, suffix and
     * category searches set it to false at the start.
     */
    private fun launchSearchJob(isRefresh: Boolean, search: suspend () -> kotlin.collections.List<FavoriteRoute>) {
        mutableLoading.value = isRefresh
        // Cancelling first keeps a single tracked search, so a query started earlier does not keep
        // running beside the new one.
        searchJob?.cancel()
        searchJob = viewModelScope.launch(exceptionHandler) {
            withContext(dispatcher) {
                val results = search()
                // The layout state depends on the results and on whether this was a refresh and
                // whether the user is signed in.
                mutableActionLayout.emit(createAction.selectState(results, isRefresh, isSignedIn))
            }
            // Runs only when the search completes; a job that throws or is cancelled never reaches
            // this line and leaves the flag unchanged.
            mutableLoading.value = false
        }
    }

    fun listHistory() {
        // Group ids are loaded first and then used to fetch the matching history routes, both
        // inside the same job.
        launchSearchJob(true) {
            searchHistory.loadGroupIds().let {
                routeSearch.loadHistoryRoutes(it)
            }
        }
    }

    fun showAccountEvent(event: ReLoginFlow.ReLoginStep) {
        routeSearchDialog.showResults(event)
    }

    fun selectCity(options: Pair<ImmutableList<String>, ImmutableSet<Int>>) {
        routeSearchDialog.showOptions(options)
    }

    fun showError(errorCode: ErrorCode) {
        routeSearchDialog.showError(errorCode)
    }

    fun dismissDialog() {
        routeSearchDialog.showAppPromo()
    }

    fun searchByCategory(category: String) {
        launchSearchJob(false) {
            routeSearch.searchByCategory(category)
        }
    }

    fun searchByKeyword(query: String) {
        launchSearchJob(false) {
            routeSearch.searchByKeyword(query)
        }
    }

    fun searchByPrefix(query: String) {
        launchSearchJob(false) {
            routeSearch.searchByPrefix(query)
        }
    }

    fun searchBySuffix(suffix: String) {
        launchSearchJob(false) {
            routeSearch.searchBySuffix(suffix)
        }
    }

    fun searchWithLatestQuery() {
        launchSearchJob(false) {
            routeSearch.searchWithLatestQuery()
        }
    }

    /**
     * Removes the entry without reloading history; clearHistory, by contrast, reloads.
     */
    fun deleteHistoryItem(position: Int) {
        searchHistory.removeGroup(position)
    }

    fun dismissRouteSearch() {
        routeSearchDialog.showEmpty()
    }

    fun openAppPromo() {
        routeSearchDialog.showLoading()
    }

    fun showIdle() {
        routeSearchDialog.showIdle()
    }

    fun toggleFavorite(favoriteRoute: FavoriteRoute, z: Boolean) {
        routeSearchDialog.showFavoriteRoute(favoriteRoute, z)
    }

    /**
     * Each group edit writes the failure of its result, or null on success, into mutableErrors,
     * which feeds errors and the error dialog.
     */
    fun removeRoute(route: Route, position: Int) {
        viewModelScope.launchSafely {
            mutableErrors.value = routeGroups.removeRouteFromGroup(route, position).exceptionOrNull()
        }
    }

    fun reload() {
        viewModelScope.launchSafely {
            mutableErrors.value = routeGroups.reload().exceptionOrNull()
        }
    }

    fun setFontScale(scale: Float) {
        mutableFontScale.value = scale
    }

    /**
     * This override and the next two delegate to accountValidator.
     */
    override fun getReLoginFlow(): ReLoginFlow {
        return accountValidator.getReLoginFlow()
    }

    override fun onReLoginRequested() {
        accountValidator.onReLoginRequested()
    }

    override fun onCompleted() {
        accountValidator.onCompleted()
    }

    override val accountStatus: LiveData<ReLoginFlow.ReLoginStep?>
        get() = accountValidator.accountStatus
    /**
     * The getter asks routeSearch for its results on every access rather than caching them.
     */
    val history: LiveData<List<FavoriteRoute>>
        get() = routeSearch.results()

    fun addRouteToDefaultGroup(route: Route, groupName: String) {
        viewModelScope.launchSafely {
            mutableErrors.value = routeGroups.addRouteToDefaultGroup(route, groupName).exceptionOrNull()
        }
    }

    fun addRouteToGroup(route: Route, position: Int) {
        viewModelScope.launchSafely {
            mutableErrors.value = routeGroups.addRouteToGroup(route, position).exceptionOrNull()
        }
    }

    /**
     * Clears routeSearch after the base cleanup when the ViewModel is destroyed.
     */
    override fun onCleared() {
        super.onCleared()
        routeSearch.clear()
    }

    /**
     * History is cleared and then listed again, so the screen refreshes with a loading flag.
     */
    fun clearHistory() {
        searchHistory.clear()
        listHistory()
    }

    fun createNewGroup(groupName: String) {
        viewModelScope.launchSafely {
            mutableErrors.value = routeGroups.createGroup(groupName).exceptionOrNull()
        }
    }

    /**
     * The index must be valid for the list from getRoutesByGroup, or the lookup throws; the
     * element is then cast unchecked to LiveData.
     */
    fun getRoutesForGroup(groupIndex: Int): LiveData<List<FavoriteRoute>> {
        val flow = favorites.getRoutesByGroup()[groupIndex]
        return flow as LiveData<List<FavoriteRoute>>
    }

    fun dismissRouteDialog() {
        routeSearchDialog.clear()
    }

    /**
     * Writing null passes through the mediator without opening a dialog.
     */
    fun clearErrors() {
        mutableErrors.value = null
    }
}
