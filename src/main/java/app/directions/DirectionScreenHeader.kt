/*
 * Draws the top of the directions screen as a stateless header on the primary colour: a row with a
 * swap button, stacked origin and destination place fields and a search button, then a row of
 * tappable date, time and option labels with a share label that appears only while expanded. All
 * data comes in through parameters and every user action goes out through the callback lambdas, so
 * the caller owns the places, the time and the expanded flag and recomposes this header when they
 * change. Each button sends an analytics event tagged with spaceId before calling its callback.
 */
package app.directions

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.IconButton
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.bus.theme.BusTheme
import app.directions2.ViewTracker
import app.extensions.sendYi13nEvent
import app.place.PlaceSelection
import app.place.PlaceView
import app.res.ResourceIds
import analytics.LogSource
import com.quatador.mobile.client.android.abu.bus.directions.DirectionsActivity

/**
 * Any change to the places, time or expanded state shows up only when the caller passes new
 * argument values, since this function keeps no remembered state of its own.
 */
@Composable
internal fun DirectionScreenHeader(
    srcPlaceData: PlaceSelection,
    dstPlaceData: PlaceSelection,
    srcPlaceViewYi13nSender: ViewTracker,
    dstPlaceViewYi13nSender: ViewTracker,
    timeMillis: Long,
    spaceId: LogSource,
    expanded: Boolean,
    onFetchNavigationClick: () -> Unit,
    onShareClick: () -> Unit,
    showDateSelectDialog: () -> Unit,
    showTimeSelectDialog: () -> Unit,
    showOptionDialog: () -> Unit,
    requestSwapSrcAndDst: () -> Unit,
    requestUpdateSrcPlace: (PlaceSelection) -> Unit,
    requestUpdateDstPlace: (PlaceSelection) -> Unit
) {
    // Short local aliases; df supplies the date and time formatters and ic supplies the icon
    // content for both IconButtons.
    val df = DirectionsActivity
    val ic = WidgetItemContent
    Column(
        modifier = Modifier.background(color = MaterialTheme.colors.primary),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(modifier = Modifier.height(4.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Spacer(modifier = Modifier.width(3.dp))
            // The event is sent before requestSwapSrcAndDst runs, so the swap is logged even if
            // the callback throws.
            IconButton(
                onClick = {
                    sendYi13nEvent("route_planning_swap") { setSpaceId(spaceId) }
                    requestSwapSrcAndDst()
                },
                modifier = Modifier,
                content = ic.swapIcon()
            )
            Spacer(modifier = Modifier.width(3.dp))
            // Weight 1f lets the two place fields take all width left over after the two icon
            // buttons and the four 3dp spacers.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Edits to the origin field go straight to requestUpdateSrcPlace; the new
                // selection only shows once the caller passes it back as srcPlaceData.
                PlaceView(modifier = Modifier.height(36.dp),
                    hintText = stringResource(ResourceIds.srcPlaceHint),
                    headerText = stringResource(ResourceIds.placeIconDescription),
                    isSuppressed = false,
                    placeSelection = srcPlaceData,
                    viewTracker = srcPlaceViewYi13nSender,
                    onPlaceUpdated = requestUpdateSrcPlace)
                Spacer(modifier = Modifier.height(8.dp))
                PlaceView(modifier = Modifier.height(36.dp),
                    hintText = stringResource(ResourceIds.dstPlaceHint),
                    headerText = stringResource(ResourceIds.placeIconDescription),
                    isSuppressed = false,
                    placeSelection = dstPlaceData,
                    viewTracker = dstPlaceViewYi13nSender,
                    onPlaceUpdated = requestUpdateDstPlace)
                Spacer(modifier = Modifier.height(8.dp))
            }
            Spacer(modifier = Modifier.width(3.dp))
            // Same order as the swap button: the event is logged first, then
            // onFetchNavigationClick asks the caller to run the search.
            IconButton(
                onClick = {
                    sendYi13nEvent("route_planning_search") { setSpaceId(spaceId) }
                    onFetchNavigationClick()
                },
                modifier = Modifier,
                content = ic.searchIcon()
            )
            Spacer(modifier = Modifier.width(3.dp))
        }
        Row(
            modifier = Modifier.height(40.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // One shared style keeps all the labels white, centred and at the theme's 16sp size,
            // so they line up under their weights.
            val style = LocalTextStyle.current.copy(
                color = Color.White,
                fontSize = BusTheme.getTextSp(16),
                textAlign = TextAlign.Center
            )
            // The weights are relative, so the labels split the row 5:3:3 when collapsed and
            // 4:2:2:2 with the share label when expanded; the date then gets 4 of 10 parts, or 40%
            // of the width.
            Text(
                text = df.dateFormat().format(timeMillis),
                modifier = Modifier
                    .weight(if (expanded) 4f else 5f)
                    .clickable { showDateSelectDialog() },
                style = style)
            Text(
                text = df.timeFormat().format(timeMillis),
                modifier = Modifier
                    .weight(if (expanded) 2f else 3f)
                    .clickable { showTimeSelectDialog() },
                style = style)
            Text(
                text = stringResource(id = ResourceIds.optionLabel),
                modifier = Modifier
                    .weight(if (expanded) 2f else 3f)
                    .clickable { showOptionDialog() },
                style = style)
            // Density is read here during composition because the initialOffsetY lambda runs
            // later, outside composition, where LocalDensity cannot be read.
            val density = LocalDensity.current
            // The share label slides in from 40dp above its final position.
            AnimatedVisibility(
                visible = expanded,
                modifier = Modifier.weight(if (expanded) 2f else 3f),
                enter = slideInVertically(
                    animationSpec = spring(
                        dampingRatio = 0.6f,
                        stiffness = Spring.StiffnessMediumLow,
                        visibilityThreshold = IntOffset.VisibilityThreshold
                    ),
                    initialOffsetY = {
                        -with(density) { 40.dp.roundToPx() }
                    }
                )
            ) {
                // The share tap calls onShareClick with no analytics event, unlike the two icon
                // buttons.
                Text(
                    text = stringResource(id = ResourceIds.shareLabel),
                    modifier = Modifier.clickable { onShareClick() },
                    style = style
                )
            }
        }
    }
}
