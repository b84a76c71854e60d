/*
 * Builds the route search result screen: a 64 dp banner ad, an optional action bar, and then
 * either the matched routes or an empty-state view. searchResultScreen lays out the screen and
 * hands the action bar to searchAction and the list to searchResultList. It passes its callbacks
 * down, and searchResultList wraps some of them. All state comes from the caller. These functions
 * only read the given lists and flags and report taps back through callbacks. What a
 * favourite-icon tap does depends on how many route groups the caller supplies.
 */
package searchresult

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.bus.theme.BusTheme
import app.bus.ui.BusBannerAd
import resources.R
import app.routesearch.ui.FavoriteRoutesList
import app.transit.FavoriteRoute
import app.transit.Route
import com.quatador.mobile.client.android.abu.bus.model.RouteGroup
import com.quatador.mobile.client.android.abu.bus.ui.search.SearchActionLayout
import com.quatador.mobile.client.android.abu.bus.ui.view.EmptyViewContent
import kotlinx.collections.immutable.ImmutableList as StableList

@Composable
fun searchResultScreen(
    onBack: () -> Unit,
    searchResult: StableList<FavoriteRoute>,
    searchAction: SearchActionLayout.SearchActionData?,
    routeGroups: StableList<RouteGroup>?,
    isCitySelected: Boolean,
    onSelectCityClicked: () -> Unit,
    onCleanHistoryClicked: () -> Unit,
    onRouteClicked: (FavoriteRoute, Boolean) -> Unit,
    onRouteLongClicked: (FavoriteRoute, Boolean) -> Unit,
    onRouteFavoriteIconClicked: (FavoriteRoute) -> Unit,
    onListScrolled: () -> Unit,

    requestSelectRoute: (Int) -> Unit,
    requestRemoveRouteFromGroup: (Route, Int) -> Unit,
    requestAddRouteFromGroup: (Route, Int) -> Unit,
    requestAddRouteToDefaultGroup: (Route, String) -> Unit,
) {
    // While this screen is in composition, the system back gesture calls onBack instead of the
    // default back behaviour.
    BackHandler { onBack() }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BusTheme.localBusColors.current.background)
            .testTag("route_search_search_result"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        BusBannerAd(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp),
        )

        searchAction(
            searchAction = searchAction,
            onSelectCityClicked = onSelectCityClicked, onCleanHistoryClicked = onCleanHistoryClicked
        )
        // weight(1f) gives the list or empty view all the height left after the fixed ad and the
        // action bar. Both branches share this modifier, so either one fills the same area.
        val listModifier = Modifier
            .fillMaxWidth()
            .weight(1f)
        // For an empty result, isCitySelected picks the empty state. Without a city, the user is
        // prompted to select one. With a city, a plain no-result message is shown.
        if (searchResult.isNotEmpty()) {
            searchResultList(
                modifier = listModifier.testTag("route_search_result"),
                searchResult = searchResult,
                routeGroups = routeGroups,
                isCitySelected = isCitySelected,
                onRouteClicked = onRouteClicked,
                onRouteLongClicked = onRouteLongClicked,
                onRouteFavoriteIconClicked = onRouteFavoriteIconClicked,
                onListScrolled = onListScrolled,
                requestSelectRoute = requestSelectRoute,
                requestRemoveRouteFromGroup = requestRemoveRouteFromGroup,
                requestAddRouteFromGroup = requestAddRouteFromGroup,
                requestAddRouteToDefaultGroup = requestAddRouteToDefaultGroup,
            )
        } else {
            Box(modifier = listModifier, contentAlignment = Alignment.TopStart) {
                if (!isCitySelected) {
                    EmptyViewContent(
                        modifier = Modifier.fillMaxWidth(),
                        imageRes = R.drawable.empty_select_city,
                        title = stringResource(id = R.string.route_search_select_city_title),
                        subtitle = stringResource(id = R.string.route_search_select_city_message)
                    )
                } else {
                    EmptyViewContent(
                        modifier = Modifier.fillMaxWidth(),
                        imageRes = R.drawable.empty_search_result,
                        title = stringResource(id = R.string.route_search_no_result)
                    )
                }
            }
        }
    }
}

@Composable
private fun searchAction(
    searchAction: SearchActionLayout.SearchActionData?,
    onSelectCityClicked: () -> Unit,
    onCleanHistoryClicked: () -> Unit
) {
    // A null value shows no action bar. Plain data is shown without a click handler. Clickable
    // data maps the tapped item index to a callback.
    when (searchAction) {
        is SearchActionLayout.SearchActionData.PlainActionData -> SearchActionLayout(searchAction = searchAction)
        is SearchActionLayout.SearchActionData.ClickableActionData ->
            SearchActionLayout(searchAction = searchAction) { index ->
                when (index) {
                    // Index 0 clears the history and index 1 opens city selection. Any other index
                    // is ignored.
                    0 -> onCleanHistoryClicked()
                    1 -> onSelectCityClicked()
                    else -> {}
                }
            }

        else -> {

        }
    }
}

@Composable
private fun searchResultList(
    modifier: Modifier = Modifier,
    searchResult: StableList<FavoriteRoute>,
    routeGroups: StableList<RouteGroup>?,
    isCitySelected: Boolean,
    onRouteClicked: (FavoriteRoute, Boolean) -> Unit,
    onRouteLongClicked: (FavoriteRoute, Boolean) -> Unit,
    onRouteFavoriteIconClicked: (FavoriteRoute) -> Unit,
    onListScrolled: () -> Unit,

    requestSelectRoute: (Int) -> Unit,
    requestRemoveRouteFromGroup: (Route, Int) -> Unit,
    requestAddRouteFromGroup: (Route, Int) -> Unit,
    requestAddRouteToDefaultGroup: (Route, String) -> Unit,
) {
    val context = LocalContext.current

    // The icon handler branches on the number of route groups, and a null routeGroups counts as
    // zero. onRouteFavoriteIconClicked is reported before the group request, and only in the zero-
    // and one-group cases.
    val btnOnClick: (FavoriteRoute) -> Unit =
        { favRoute: FavoriteRoute ->
            val route = favRoute.route
            when (routeGroups?.size ?: 0) {
                // With exactly one group, the tap toggles the route's membership in it: a route
                // with isFavorite true is removed, any other is added. If no id comes back from
                // that group, nothing is called, including onRouteFavoriteIconClicked.
                1 -> {
                    routeGroups?.getOrNull(0)?.id?.let {
                        onRouteFavoriteIconClicked(favRoute)

                        if (favRoute.isFavorite) {
                            requestRemoveRouteFromGroup(route, it)
                        } else {
                            requestAddRouteFromGroup(route, it)
                        }
                    }
                }

                // With no groups, the route is always added to a group named by the localized
                // default name, whatever isFavorite is. The name comes from context.getString
                // because this lambda is not composable and cannot call stringResource.
                0 -> {
                    onRouteFavoriteIconClicked(favRoute)
                    requestAddRouteToDefaultGroup(
                        route,
                        context.getString(R.string.favorite_default_group_name)
                    )
                }

                // With several groups the icon click does nothing here
                else -> {}
            }
        }

    // The list is shown read-only (isEditing false). A row tap first requests selection by the
    // route's routeKey and then reports the click with isCitySelected. A long tap only reports.
    FavoriteRoutesList(
        modifier = modifier,
        items = searchResult,
        isEditing = false,
        onFavoriteIconClick = btnOnClick,
        onRouteClick = {
            requestSelectRoute(it.route.routeKey)
            onRouteClicked(it, isCitySelected)
        },
        onRouteLongClick = { onRouteLongClicked(it, isCitySelected) },
        onListScrolled = onListScrolled
    )
}
