/*
 * Shows a favorites screen with a banner ad on top and, below it, either an empty or error view or
 * a horizontal pager with one page per route group. On entry, FavoriteRoutesScreen asks for a
 * reload. When the group list is known and empty, it asks for a default group, and it passes each
 * re-login step on to the caller. FavoriteRoutesPager gets a LiveData for each page's group id
 * from the provider and watches it. Each page then shows either a plain title with an empty
 * illustration, or a sortable title with the route list. User actions leave only through callbacks
 * that carry the route, the group id, or both.
 */
package app.routesearch.ui

import account.relogin.ReLoginFlow.ReLoginStep
import account.relogin.validateAccount
import ads.AdConfig
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.LiveData
import app.favorite.viewmodel.RouteGroupModel
import app.transit.FavoriteRoute
import com.quatador.mobile.client.android.abu.bus.ui.search.SearchActionLayout
import com.quatador.mobile.client.android.abu.bus.ui.view.BusEmptyView
import com.quatador.mobile.client.android.abu.bus.ui.view.EmptyViewContent
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import app.res.DrawableIds
import app.res.ResourceIds
import app.bus.ui.BusBannerAd
import app.bus.ui.BusHorizontalPager
import account.relogin.DashboardRepository
import kotlin.collections.emptyList

/**
 * Null groups are treated as an empty list, so the pager gets zero pages and no page content is
 * built. The page index picks the group whose id drives every lookup and callback on that page.
 */
@Composable
private fun FavoriteRoutesPager(
    groups: ImmutableList<RouteGroupModel>?,
    favoriteRoutesProvider: (groupId: Int) -> LiveData<List<FavoriteRoute>>?,
    onRouteClicked: (route: FavoriteRoute) -> Unit,
    onRouteLongClicked: (route: FavoriteRoute) -> Unit,
    onRouteFavoriteIconClicked: (route: FavoriteRoute, groupId: Int) -> Unit,
    onRouteSortClicked: (groupId: Int) -> Unit,
    onListScrolled: () -> Unit
) {
    val groups = groups ?: emptyList()
    val pagerState = rememberPagerState { groups.size }

    BusHorizontalPager(
        state = pagerState,
        modifier = Modifier.fillMaxSize()
    ) { page ->
        val groupId = groups[page].groupId
        // The list stays empty in two cases: when the provider returns null for this id, and while
        // the LiveData has no value yet. Either way the page shows its empty layout, not a blank
        // list.
        val favoriteRoutes = favoriteRoutesProvider(groupId)?.observeAsState()?.value ?: emptyList()
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // An empty group gets a title with no action, so sorting is offered only when
                // there are routes. The clickable action reports this page's group id to
                // onRouteSortClicked.
                if (favoriteRoutes.isEmpty()) {
                    SearchActionLayout(
                        searchAction = SearchActionLayout.SearchActionData.PlainActionData(
                            stringTitle = ResourceIds.ixraRiaTitle
                        )
                    )
                } else {
                    SearchActionLayout(
                        searchAction = SearchActionLayout.SearchActionData.ClickableActionData(
                            stringTitle = ResourceIds.ixraRiaTitle,
                            stringDescription = ResourceIds.sortRoutes,
                            drawableId = DrawableIds.iconSort,
                            1
                        ),
                        onSearchAction = { onRouteSortClicked(groupId) }
                    )
                }
            }

            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                // This is the same emptiness test as the title row above, so the title and the
                // body always agree.
                if (favoriteRoutes.isEmpty()) {
                    EmptyViewContent(
                        emptyText = stringResource(ResourceIds.noIxraRia),
                        emptyImgResId = DrawableIds.emptyIxraRia,
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    // The favorite-icon callback is wrapped so the caller also gets the group id
                    // of the page the route was shown on. A route alone does not say which group
                    // it belongs to.
                    FavoriteRoutesList(
                        items = favoriteRoutes.toImmutableList(),
                        showFavoriteCheckBox = true,
                        onFavoriteItemClicked = { onRouteFavoriteIconClicked(it, groupId) },
                        onRouteClicked = { onRouteClicked(it) },
                        onRouteLongClicked = { onRouteLongClicked(it) },
                        onListScrolled = onListScrolled,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
        }
    }
}

/**
 * A non-null emptyState takes precedence over groups. While it is set, the pager is not composed
 * at all, even if groups are present.
 */
@Composable
fun FavoriteRoutesScreen(
    onBack: () -> Unit,
    validateAccountHandler: DashboardRepository,
    favoriteRoutesProvider: (groupId: Int) -> LiveData<List<FavoriteRoute>>?,
    groups: ImmutableList<RouteGroupModel>?,
    emptyState: BusEmptyView.EmptyState?,
    reLoginStep: ReLoginStep?,
    onRouteClicked: (route: FavoriteRoute) -> Unit,
    onRouteLongClicked: (route: FavoriteRoute) -> Unit,
    onRouteFavoriteIconClicked: (route: FavoriteRoute, groupId: Int) -> Unit,
    onRouteSortClicked: (groupId: Int) -> Unit,
    onListScrolled: () -> Unit,
    onAccountValidateEvent: (reLoginStep: ReLoginStep?) -> Unit,
    requestReload: () -> Unit,
    requestCreateNewGroup: (groupName: String) -> Unit
) {
    val context = LocalContext.current

    BackHandler {
        onBack()
    }

    // Keyed on Unit, so the reload is requested once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        requestReload()
    }

    // With no groups at all, ask for a default group to be created.
    if (groups != null && groups.isEmpty()) {
        // A null groups value means not loaded yet, so only a loaded empty list reaches here. If
        // groups becomes non-empty and later empty again, this effect leaves and re-enters
        // composition, and the request fires again.
        LaunchedEffect(Unit) {
            requestCreateNewGroup.invoke(context.getString(ResourceIds.defaultGroupName))
        }
    }

    // The effect restarts whenever reLoginStep changes. snapshotFlow reads a captured parameter,
    // not snapshot state, so it emits once per restart. That restart is what delivers each new
    // step, null included.
    LaunchedEffect(reLoginStep) {
        snapshotFlow { reLoginStep }.collect { reLoginStep ->
            onAccountValidateEvent.invoke(reLoginStep)
        }
    }

    Column(
        modifier = Modifier
            .testTag("route_search_favorites"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        BusBannerAd(
            modifier = Modifier.fillMaxWidth(),
            adType = AdConfig.AdType.RouteSearch,
            isBlueBg = true,
        )

        // weight(1f) gives this area all the height left in the column after the banner ad.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            if (emptyState != null) {
                BusEmptyView(
                    modifier = Modifier.fillMaxSize(),
                    state = emptyState,
                    callback = { emptyState ->
                        if (emptyState.isLoginRequired()) {
                            validateAccountHandler.validateAccount()
                        }
                    }
                )
            } else {
                FavoriteRoutesPager(
                    groups = groups,
                    favoriteRoutesProvider = favoriteRoutesProvider,
                    onRouteClicked = onRouteClicked,
                    onRouteLongClicked = onRouteLongClicked,
                    onRouteFavoriteIconClicked = onRouteFavoriteIconClicked,
                    onRouteSortClicked = onRouteSortClicked,
                    onListScrolled = onListScrolled
                )
            }
        }
    }
}
