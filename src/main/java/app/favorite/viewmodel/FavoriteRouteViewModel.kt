/*
 * Serves favorite routes: it exposes route groups and per-group route lists from a route group
 * view model, runs group actions in the view model scope, and sends their failures into one error
 * stream. Each action stores the exception from its result, or null on success, in a private
 * LiveData. A mediator republishes that value and, for preference errors that report an auth
 * failure, first asks for a re-login.
 */
package app.favorite.viewmodel

import account.relogin.DashboardRepository
import account.relogin.ReLoginFlow
import account.relogin.requestReLogin
import androidx.collection.SparseArrayCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.extensions.launchSafely
import app.search.viewmodel2.RouteGroupManageUseCase
import app.search.viewmodel2.RouteGroupViewModel
import app.transit.FavoriteRoute
import app.transit.Route
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException

internal class FavoriteRouteViewModel(
    private val validateAccountUseCase: ReLoginFlow = ReLoginFlow(),
    favoriteRouteUseCase: RouteGroupViewModel = RouteGroupViewModel(),
    private val manageRouteGroup: RouteGroupManageUseCase = RouteGroupManageUseCase()
) : ViewModel(), DashboardRepository by validateAccountUseCase {
    val routes: LiveData<List<RouteGroupModel>>
    var routeStops: SparseArrayCompat<LiveData<List<FavoriteRoute>>>
        private set
    private val errorsData = MutableLiveData<Throwable>()
    val error : LiveData<Throwable>
    /**
     * Read from the re-login flow on each access, not captured at construction.
     */
    val loginState get() = validateAccountUseCase.accountStatus

    init {
        // Data
        routes = favoriteRouteUseCase.groups
        routeStops = favoriteRouteUseCase.routesByGroup
        // Holds no value until errorsData first changes, and only updates while it has an active
        // observer.
        error = MediatorLiveData<Throwable>().apply {
            addSource(errorsData) {
                (it as? PreferenceException)?.error?.let { prefError ->
                    if (prefError.isAuthFail()) {
                        requestReLogin()
                    }
                }
                // Every value, null included, is passed on, so observers also see a success as a
                // null error.
                value = it
            }
        }
    }
    // Action
    fun createNewGroup(groupName: String) {
        viewModelScope.launchSafely {
            errorsData.value = manageRouteGroup.createGroup(groupName).exceptionOrNull()
        }
    }

    fun reload() {
        viewModelScope.launchSafely {
            errorsData.value = manageRouteGroup.reload().exceptionOrNull()
        }
    }

    fun removeRoute(route: Route, groupId: Int) {
        viewModelScope.launchSafely {
            errorsData.value = manageRouteGroup.removeRouteFromGroup(route, groupId).exceptionOrNull()
        }
    }
}
