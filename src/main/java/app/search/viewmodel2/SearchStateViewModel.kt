/*
 * Keeps the search screen's current view event in a single StateFlow that starts at null. Each
 * show method replaces that value, so collectors see only the latest event. Because a StateFlow
 * skips a value equal to the current one, a second showIdle in a row reaches no collector.
 */
package app.search.viewmodel2

import account.relogin.ReLoginFlow.ReLoginStep
import app.transit.FavoriteRoute
import com.quatador.mobile.client.android.abu.bus.model.preference.ErrorCode
import com.quatador.mobile.client.android.abu.bus.search.RouteSearchComposeViewModel.ViewEvent
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.ImmutableSet
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class SearchStateViewModel(
    private val showAppPromoUseCase: AppPromoCheck = AppPromoCheck()
) {
    private val stateFlow = MutableStateFlow<ViewEvent?>(null)
    /**
     * This read-only view stops outside code from setting events, so changes go through the
     * methods below.
     */
    private val uiState: StateFlow<ViewEvent?> = stateFlow.asStateFlow()

    fun getUiState(): StateFlow<ViewEvent?> = uiState

    fun clear() {
        // Resetting to null clears the event, so a new collector does not receive the previous
        // one.
        stateFlow.value = null
    }

    fun showAppPromo() {
        // When no promotion applies, the current event is left as it is.
        showAppPromoUseCase.shouldShowPromo()?.let { stateFlow.value = ViewEvent.PromotionEvent(it) }
    }

    fun showError(errorCode: ErrorCode) {
        stateFlow.value = ViewEvent.ErrorEvent(errorCode)
    }

    fun showIdle() {
        stateFlow.value = ViewEvent.DismissEvent
    }

    fun showResults(manageBattleRadius: ReLoginStep?) {
        // A null step leaves the current event unchanged.
        manageBattleRadius?.let { stateFlow.value = ViewEvent.AccountEvent(it) }
    }

    fun showEmpty() {
        stateFlow.value = ViewEvent.RetryEvent
    }

    fun showOptions(options: Pair<ImmutableList<String>, ImmutableSet<Int>>) {
        stateFlow.value = ViewEvent.CitySelectEvent(options)
    }

    fun showLoading() {
        stateFlow.value = ViewEvent.CloseEvent
    }

    fun showFavoriteRoute(favoriteRoute: FavoriteRoute, includeActions: Boolean) {
        stateFlow.value = ViewEvent.RouteEvent(favoriteRoute, includeActions)
    }
}
