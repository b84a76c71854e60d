/*
 * Shows airport bus routes as tabs with one swipeable page each, where every page is a scrollable
 * list of route cards and tapping a card reports that route. The tab row and the pager receive the
 * same pager state, which starts at selectedIndex, and the pager's settle callback is
 * onPageSelected. While the route data is null or lists no airports, a centred loader fills the
 * screen instead.
 */
package melmenia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.config.ScaffoldConfig
import app.bus.theme.LocalTextStyles
import app.bus.ui.BusBannerColumn
import app.bus.ui.BusHorizontalPager
import app.bus.ui.BusMangoLoader
import app.bus.ui.IndicatorStyle.BusStyle
import app.bus.ui.ComposeTabLayout
import app.settings.TextFormatter
import app.transit.Route
import com.quatador.mobile.client.android.abu.bus.melmenia.MelmeNiaViewModel
import kotlinx.collections.immutable.toImmutableList

@Composable
fun AirportScreen(
    airportRoutes: MelmeNiaViewModel.AirportRoutes?,
    selectedIndex: Int = 0,
    onPageSelected: (index: Int) -> Unit,
    onRouteClicked: (Route) -> Unit,
) {
    BusBannerColumn(
        config = ScaffoldConfig(),
    ) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val airports = airportRoutes?.airports
            // A null airportRoutes and an empty airport list both fall to the loader branch, so an
            // airport list that loads empty still shows loading.
            if (!airports.isNullOrEmpty()) {
                // The page count comes from the lambda, so it follows airports.size on
                // recomposition. The remembered initial page is read only when the state is first
                // created, so a later change to selectedIndex does not move the pager.
                val pagerState = rememberPagerState(selectedIndex) {
                    airports.size
                }
                // Tab titles keep the order of airports, so tab i labels the page that shows
                // airports[i].
                val airportNames = airports.map {
                    it.airportName
                }

                // Sharing pagerState with the pager below is the only link between tab selection
                // and the visible page.
                ComposeTabLayout(
                    modifier = Modifier.fillMaxWidth(),
                    tabStyle = BusStyle,
                    titles = airportNames.toImmutableList(),
                    pagerState = pagerState,
                )

                // One page of routes per airport
                BusHorizontalPager(
                    modifier = Modifier.weight(1f),
                    pagerState = pagerState,
                    onPageSettled = onPageSelected,
                ) {
                    // The pager's weight(1f) gives each page's list the height left under the tab
                    // row.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        // Here it is the page index, and the pager's page count of airports.size
                        // keeps it within the list.
                        val airportRouteList =
                            airports[it].routeKeys
                        // LazyColumn keys must be unique within a list, so two routes whose
                        // routeKey gives the same string on one airport page would fail at
                        // runtime.
                        itemsIndexed(
                            items = airportRouteList,
                            key = { _, route -> route.routeKey.toString() },
                        ) { _, route ->
                            Column(
                                modifier = Modifier
                                    .clickable {
                                        // clickable comes before padding in the chain, so the tap
                                        // area also covers the 4.dp horizontal padding.
                                        onRouteClicked(route)
                                    }
                                    .padding(horizontal = 4.dp),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // Spacers of 4.dp above and below each card add up to an 8.dp gap
                                // between neighbouring cards.
                                Spacer(modifier = Modifier.height(4.dp))
                                // The background is applied before the padding, so the secondary
                                // colour also fills the 2.dp inset around the texts.
                                Row(
                                    modifier = Modifier.background(MaterialTheme.colors.secondary)
                                        .padding(horizontal = 2.dp, vertical = 2.dp),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    // weight(1f) lets the route name take all width that the
                                    // provider label does not need, so a long name wraps instead
                                    // of pushing the label off.
                                    Text(
                                        route.routeName,
                                        modifier = Modifier
                                            .weight(1f)
                                            .padding(2.dp),
                                        style = LocalTextStyles.current.textHeader.copy(),
                                    )
                                    // The provider label is measured at its own width and centred
                                    // vertically against a name that may wrap onto several lines.
                                    Text(
                                        TextFormatter.formatProvider(route.provider),
                                        modifier = Modifier
                                            .align(Alignment.CenterVertically),
                                        style = LocalTextStyles.current.textHeader,
                                        textAlign = TextAlign.Center,
                                    )
                                }
                                // The description sits outside the coloured row, so it appears
                                // below the header band without its background.
                                Text(
                                    route.description,
                                    modifier = Modifier
                                        .padding(4.dp),
                                    style = LocalTextStyles.current.textDescription,
                                )
                                Spacer(modifier = Modifier.height(4.dp))
                            }
                        }
                    }
                }
            } else {
                Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    BusMangoLoader()
                }
            }
        }
    }
}
