/*
 * Renders the nearby directions state either as an empty placeholder, when the payload has no
 * pages, or as a horizontal pager with one page per payload entry. Each page is a lazy column of
 * header labels and clickable stop rows. The tab row appears only when there is more than one
 * title, and it shares the pager state with the pager, so tapping a tab and swiping move the same
 * page. A stop row pairs an estimation badge, whose width and text size follow the app font-size
 * setting, with route, stop and wait-time text, and a click passes the row's Stop to
 * onStopClicked.
 */
package app.nearby.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import app.bus.theme.BusTheme
import app.bus.ui.ComposeTabLayout
import app.bus.ui.IndicatorStyle
import app.nearby.NearbyViewModel
import app.res.DrawableIds
import app.res.ResourceIds
import app.res.ValueIds
import app.settings.SettingsHelper
import app.transit.Stop
import com.google.accompanist.drawablepainter.rememberDrawablePainter

/**
 * Picks the view from payload emptiness alone, so titles are never consulted when choosing between
 * the empty view and the pager.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun nearbyDirectionScreen(
    directions: NearbyViewModel.NearbyState.DirectionsState,
    onStopClicked: (Stop) -> Unit
) {
    val payload = directions.payload
    if (payload.isEmpty()) {
        showEmptyView(
            modifier = Modifier.fillMaxSize(),
            DrawableIds.nearbyEmpty,
            stringResource(ResourceIds.emptyTitle),
            stringResource(ResourceIds.emptyMessage)
        )
    } else {
        directionPager(directions, onStopClicked)
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun directionPager(
    directions: NearbyViewModel.NearbyState.DirectionsState,
    onStopClicked: (Stop) -> Unit
) {
    Column(
        modifier = Modifier.background(colorResource(ValueIds.pagerBackground))
    ) {
        // The page count is read through a lambda, so the pager picks up the current payload size,
        // and page N always renders payload[N].
        val pagerState = rememberPagerState(pageCount = { directions.payload.size })
        // if there is just 1 page, don't show the header
        if (directions.titles.size > 1) {
            // Tab selection and swiping stay in step because the tab layout drives the same
            // pagerState that the pager below reads.
            ComposeTabLayout(
                tabStyle = IndicatorStyle.LegacyStyle,
                titles = directions.titles,
                pagerState = pagerState,
            )
        }
        // weight(1f) gives the pager all the column height left under the optional tab row, so
        // pages fill the screen whether or not tabs are shown.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxHeight()
                .weight(1f)
        ) { page ->
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 4.dp)
            ) {
                // Each page lists exactly the items of its payload entry; for example, a page
                // whose list holds 5 items renders indices 0 to 4 in order.
                items(directions.payload[page].size) { index ->
                    val item = directions.payload[page][index]
                    // Headers become full-width, end-aligned labels on the theme's secondary
                    // colour, while stop items are delegated to showDirectionCell along with the
                    // click callback.
                    when (item) {
                        is NearbyViewModel.NearbyState.DirectionsState.DirectionsItem.HeaderItem -> {
                            Text(
                                item.title,
                                modifier = Modifier
                                    .background(MaterialTheme.colors.secondary)
                                    .padding(4.dp)
                                    .fillMaxWidth(),
                                colorResource(ValueIds.labelText),
                                textAlign = TextAlign.End,
                                style = BusTheme.localTextStyles.current.body
                            )
                        }
                        is NearbyViewModel.NearbyState.DirectionsState.DirectionsItem.StopItem -> {
                            showDirectionCell(item, onStopClicked)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Builds one stop row: the estimation badge on the left, then a column with the route and path
 * line above a line holding the stop name and the formatted wait time.
 */
@Composable
private fun showDirectionCell(
    item: NearbyViewModel.NearbyState.DirectionsState.DirectionsItem.StopItem,
    onStopClicked: (Stop) -> Unit
) {
    val stop = item.stop
    Row(
        Modifier
            .padding(horizontal = 0.dp, vertical = 3.dp)
            .clickable {
                // The clickable modifier sits on the whole row, so a tap on the badge, the text or
                // the spacing all report the same stop.
                onStopClicked(stop)
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(modifier = Modifier.width(4.dp))
        // The badge has a fixed width for each font size, so the text columns of every row on a
        // page start at the same x position.
        showEstimationText(item = item)
        Spacer(modifier = Modifier.width(8.dp))
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1.0f)
        ) {
            Spacer(modifier = Modifier.height(4.dp))
            // Route and path names are joined with " - " and clipped to one line, so a long name
            // cannot make the row taller.
            Text(
                text = stop.routeName + " - " + stop.pathName,
                color = BusTheme.localBusColors.current.text_primary,
                fontSize = 14.sp,
                maxLines = 1
            )
            Spacer(modifier = Modifier.height(2.dp))
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Weighting the stop-name text takes up whatever width is free, which keeps the
                // duration text pinned to the row's right end.
                Text(
                    text = stringResource(ResourceIds.stopNameWithCount, stop.stopName, item.span),
                    modifier = Modifier
                        .weight(1.0f),
                    color = BusTheme.localBusColors.current.text_primary,
                    fontSize = 14.sp,
                    maxLines = 1
                )
                val context = LocalContext.current
                // The wait in milliseconds is turned into display text by
                // estimation.formatDuration, which needs the current context.
                val duration = estimation.formatDuration(context, item.waitMillis)
                Text(
                    text = duration,
                    modifier = Modifier
                        .align(Alignment.Bottom)
                        .padding(
                            start = 0.dp,
                            top = 0.dp,
                            end = 8.dp,
                            bottom = 6.dp
                        ),
                    color = BusTheme.localBusColors.current.text_primary,
                    fontSize = 12.sp
                )
            }
        }
    }
}

/**
 * Draws the badge as a background drawable with single-line centred text on top, and sizes both
 * from the app font size.
 */
@Composable
private fun showEstimationText(modifier: Modifier = Modifier, item: NearbyViewModel.NearbyState.DirectionsState.DirectionsItem.StopItem) {
    val fontSize = BusTheme.localTextSize.current.appFontSize
    // Each of the three font sizes maps to a matching box width and text size; for example, Large
    // gives a 120.dp box with text from BusTheme.getTextSp(22).
    val boxWidth = when(fontSize) {
        SettingsHelper.FontSize.Normal -> 80.dp
        SettingsHelper.FontSize.Large -> 120.dp
        SettingsHelper.FontSize.Huge -> 150.dp
    }
    Box(
        modifier = modifier
            .width(boxWidth)
            .height(48.dp),
        contentAlignment = Alignment.Center
    ) {
        val context = LocalContext.current
        // The background is loaded from the item's drawable resource id, and the icon's
        // Unspecified tint keeps the drawable's own colours.
        val drawable = ContextCompat.getDrawable(context, item.backgroundRes)
        Icon(
            painter = rememberDrawablePainter(drawable),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            tint = Color.Unspecified
        )
        // A null displayText falls back to the placeholder string, so the badge always shows some
        // text.
        val text = item.displayText?.toString() ?: stringResource(ResourceIds.estimationPlaceholder)
        val textSize = when(fontSize) {
            SettingsHelper.FontSize.Normal -> BusTheme.getTextSp(16)
            SettingsHelper.FontSize.Large -> BusTheme.getTextSp(22)
            SettingsHelper.FontSize.Huge -> BusTheme.getTextSp(26)
        }
        Text(
            text = text,
            color = colorResource(ValueIds.labelText),
            textAlign = TextAlign.Center,
            modifier = Modifier.wrapContentSize(),
            fontSize = textSize,
            maxLines = 1
        )
    }
}
