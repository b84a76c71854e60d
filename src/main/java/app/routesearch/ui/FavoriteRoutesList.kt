/*
 * Renders routes in a LazyColumn. Each row handles click and long click, and outside edit mode it
 * shows a tappable star. The start of each scroll is reported through onListScrolled by watching
 * the list's scroll state.
 */
package app.routesearch.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.clickable
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.bus.theme.BusTheme
import app.transit.FavoriteRoute
import kotlinx.collections.immutable.ImmutableList

/**
 * A list of routes, each with its name, its description and a star that tells whether it is in a
 * favourite group; while editing the stars are left out.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FavoriteRoutesList(
    modifier: Modifier = Modifier,
    items: ImmutableList<FavoriteRoute>,
    isEditing: Boolean,
    onFavoriteIconClick: (FavoriteRoute) -> Unit,
    onRouteClick: (FavoriteRoute) -> Unit,
    onRouteLongClick: (FavoriteRoute) -> Unit,
    onListScrolled: () -> Unit
) {
    val state = rememberLazyListState()
    // Keyed on the remembered state, so the collector starts once. snapshotFlow emits only when
    // isScrollInProgress changes, so onListScrolled fires once each time a scroll begins, not once
    // per frame.
    LaunchedEffect(state) {
        snapshotFlow { state.isScrollInProgress }.collect { if (it) onListScrolled() }
    }
    val styles = BusTheme.localTextStyles.current
    LazyColumn(modifier = modifier, state = state) {
        // Keying by routeKey keeps each row's state tied to its route when the list reorders.
        // LazyColumn throws if two items share a routeKey.
        items(items, key = { it.route.routeKey }) { item ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .combinedClickable(onClick = { onRouteClick(item) }, onLongClick = { onRouteLongClick(item) })
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the text column all the width the star does not take.
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = item.route.routeName, style = styles.textHeader)
                    Text(text = item.route.description, style = styles.textDescription)
                }
                // While editing, the star is not composed at all, so onFavoriteIconClick cannot
                // fire.
                if (!isEditing) {
                    // clickable comes before padding, so the 8dp padding is part of the star's
                    // touch area.
                    Text(
                        text = if (item.isFavorite) "★" else "☆",
                        style = styles.textHeader,
                        modifier = Modifier.clickable { onFavoriteIconClick(item) }.padding(8.dp)
                    )
                }
            }
        }
    }
}
