/*
 * Draws trackers as Compose UI: a scrollable list of tracker rows, or an empty view when there are
 * none. TrackerList chooses between the two, and TrackerCell draws one row, turning the tracker's
 * status into a title, subtitle and background colour. When the list is null or empty, a given
 * emptyState is shown through BusEmptyView, which can call requestValidateAccount. Without one, a
 * fixed image with empty-title texts is shown instead. A tap on a row passes that row's tracker to
 * the caller's onClick.
 */
package bus.tracker.sort

import status.TrackerStatus
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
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
import app.bus.theme.BusTheme
import app.res.DrawableIds
import app.res.ResourceIds
import app.res.ValueIds
import com.quatador.mobile.client.android.abu.bus.ui.view.BusEmptyView
import com.quatador.mobile.client.android.abu.bus.ui.view.EmptyViewContent
import kotlinx.collections.immutable.ImmutableList
import tracker.Tracker

/**
 * Draws one row: a fixed-width alias badge on the left and a status-coloured block on the right
 * with the licence plate, title and subtitle.
 */
@Composable
private fun TrackerCell(tracker: Tracker, onClick: (tracker: Tracker) -> Unit) {
    val context = LocalContext.current
    val title: String
    val subtitle: String
    val trackerStatus: Color
    val trackerStatusValue = tracker.status
    // START only counts as a plain start state when routeName is empty. A START tracker with a
    // route falls through to the last branch. For example, routeName "12" and stopName "Main" give
    // the title "12 - Main".
    if (trackerStatusValue == TrackerStatus.START && tracker.routeName.isEmpty()) {
        title = context.getString(ResourceIds.stringStart)
        trackerStatus = colorResource(ValueIds.statusInactiveColor)
        subtitle = ""
    } else if (trackerStatusValue == TrackerStatus.STOP) {
        title = context.getString(ResourceIds.stringStop)
        trackerStatus = colorResource(ValueIds.statusInactiveColor)
        subtitle = ""
    } else if (trackerStatusValue == TrackerStatus.TIMEOUT) {
        title = context.getString(ResourceIds.stringTimeout)
        trackerStatus = colorResource(ValueIds.statusInactiveColor)
        subtitle = ""
    } else if (trackerStatusValue == TrackerStatus.OFFLINE) {
        title = context.getString(ResourceIds.stringOffline)
        trackerStatus = colorResource(ValueIds.statusInactiveColor)
        subtitle = ""
    } else {
        title = tracker.routeName + " - " + tracker.stopName
        subtitle = tracker.stopSubtitle
        trackerStatus = MaterialTheme.colors.secondary
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Max)
            .padding(4.dp)
            .clickable { onClick(tracker) },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .background(colorResource(id = ValueIds.badgeBackgroundColor))
                .width(80.dp)
                .fillMaxHeight(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Centring here overrides the Box's TopStart contentAlignment for this one child.
            Text(
                modifier = Modifier
                    .align(Alignment.Center),
                text = tracker.alias,
                color = colorResource(id = ValueIds.primaryTextColor),
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
            )
        }
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .background(trackerStatus)
                        .padding(4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    modifier = Modifier.padding(vertical = 4.dp),
                    text = tracker.licensePlate,
                    color = colorResource(id = ValueIds.primaryTextColor),
                    fontSize = BusTheme.getTextSp(20),
                )
                Text(
                    text = title,
                    color = colorResource(id = ValueIds.secondaryTextColor),
                    fontSize = BusTheme.getTextSp(16),
                )
                // The subtitle Text is placed even when subtitle is empty, so its top padding and
                // empty line still take up space in the block.
                Text(
                    modifier = Modifier.padding(top = 4.dp),
                    text = subtitle,
                    color = colorResource(id = ValueIds.secondaryTextColor),
                    fontSize = BusTheme.getTextSp(16),
                )
            }
        }
    }
}

@Composable
fun TrackerList(
    modifier: Modifier = Modifier,
    trackers: ImmutableList<Tracker>?,
    emptyState: BusEmptyView.EmptyState?,
    requestValidateAccount: () -> Unit,
    onClick: (tracker: Tracker) -> Unit,
) {
    // A null list and an empty list are treated the same and both lead to the empty view.
    if (trackers.isNullOrEmpty()) {
        Box(
            modifier = modifier,
            contentAlignment = Alignment.Center,
        ) {
            if (emptyState != null) {
                // The lambda gets the state that was acted on. Only a state that reports
                // isLoginRequired calls requestValidateAccount, and any other state does nothing.
                BusEmptyView(
                    modifier = Modifier.fillMaxSize(),
                    state = emptyState,
                ) { state ->
                    if (state.isLoginRequired()) {
                        requestValidateAccount()
                    }
                }
            } else {
                // Used when the caller gives no emptyState. It shows the fixed empty-tracker image
                // and texts, and it takes no click action.
                EmptyViewContent(
                    modifier = Modifier.fillMaxSize(),
                    imageRes = DrawableIds.emptyTrackerImage,
                    title = stringResource(ResourceIds.emptyTitle),
                    subtitle = stringResource(id = ResourceIds.emptySubtitle),
                )
            }
        }
    } else {
        LazyColumn(
            modifier = modifier,
        ) {
            // Items are keyed by their position in the list.
            itemsIndexed(
                items = trackers,
                key = { index, _ -> index.toString() },
            ) { _, item ->
                TrackerCell(item) { tracker -> onClick(tracker) }
            }
        }
    }
}
