/*
 * Builds a two-destination navigation graph for route search, with a favorites screen as the start
 * destination and a search result screen reached through the same controller. One view model
 * instance feeds both destinations, so groups, errors and search state are shared between them.
 * Callbacks passed in are handed to the screens unchanged, while group operations such as
 * creating, selecting, adding to and removing from groups are wired directly to the view model.
 * Observed LiveData and StateFlow values are converted to immutable lists before reaching the
 * screens.
 */
package com.quatador.mobile.client.android.abu.bus.search

import account.relogin.ReLoginFlow
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.unit.IntOffset
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.quatador.mobile.client.android.abu.bus.ui.view.BusEmptyView
import app.routesearch.ui.FavoriteRoutesScreen
import kotlinx.collections.immutable.toImmutableList
import searchresult.RouteSearchResultScreen
import app.transit.FavoriteRoute

@Composable
private fun Navigation(
    controller: NavHostController,
    onRouteClick: (FavoriteRoute) -> Unit,
    onTabSelected: (Int) -> Unit,
    onRouteLongClick: (FavoriteRoute) -> Unit,
    onRouteMove: (FavoriteRoute, Int) -> Unit,
    onSearchClick: () -> Unit,
    onReLoginStep: (ReLoginFlow.ReLoginStep?) -> Unit,
    onEditClick: () -> Unit,
    onDoneClick: () -> Unit,
    onToggleRoute: (FavoriteRoute, Boolean) -> Unit,
    onSelectRoute: (FavoriteRoute, Boolean) -> Unit,
    onRenameGroup: (FavoriteRoute) -> Unit,
    onBack: () -> Unit
) {
    // Called outside the NavHost, so it resolves against the enclosing ViewModelStoreOwner rather
    // than a destination's back-stack entry, giving both destinations the same instance.
    val viewModel: RouteSearchViewModel = viewModel()
    // Observed at graph level; only the favorites destination reads it, and a null error yields a
    // null empty state.
    val error by viewModel.error.observeAsState()
    // Favorites is the start destination, so the result screen appears only after the controller
    // navigates to its route.
    NavHost(controller, Screen.Favorites.route) {
        composable(Screen.Favorites.route) {
            val groups by viewModel.favoriteGroups.observeAsState()
            val reLoginStep by viewModel.reLoginStep.observeAsState()
            // Groups stay null until the LiveData first emits and are passed on as null rather
            // than as an empty list.
            FavoriteRoutesScreen(
                onBack,
                viewModel,
                { index -> viewModel.routesInGroup(index) },
                groups?.toImmutableList(),
                error?.let { BusEmptyView.EmptyState.fromError(it) },
                reLoginStep,
                onRouteClick,
                onRouteLongClick,
                onRouteMove,
                onTabSelected,
                onSearchClick,
                onReLoginStep,
                { viewModel.retry() },
                { newGroupName -> viewModel.createGroup(newGroupName) }
            )
        }
        // The same 500 ms linear spec drives both the enter and exit slides, so the two directions
        // run at equal speed.
        val spec = tween<IntOffset>(durationMillis = 500, easing = LinearEasing)
        // The result screen slides in downwards and leaves upwards
        composable(
            Screen.SearchResult.route,
            enterTransition = { slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Down, spec) },
            exitTransition = { slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Up, spec) }
        ) {
            // A null result list, such as before any search has emitted, becomes an empty list
            // here.
            val results by viewModel.searchResults.observeAsState()
            // collectAsState without an initial value needs a StateFlow, so these two reads always
            // have a current value.
            val isEditing by viewModel.isEditing.collectAsState()
            val actionState by viewModel.actionState.collectAsState()
            // Null is passed on when either the wrapper or its data is null.
            val routeGroups by viewModel.routeGroups.observeAsState()
            RouteSearchResultScreen(
                onBack,
                (results ?: emptyList()).toImmutableList(),
                actionState,
                routeGroups?.data?.toImmutableList(),
                isEditing,
                onEditClick,
                onDoneClick,
                onToggleRoute,
                onSelectRoute,
                onRenameGroup,
                onSearchClick,
                { index -> viewModel.selectGroup(index) },
                { route, index -> viewModel.addRouteToGroup(route, index) },
                { route, index -> viewModel.removeRouteFromGroup(route, index) },
                { route, defaultGroupName -> viewModel.addRouteToNewGroup(route, defaultGroupName) }
            )
        }
    }
}
