/*
 * Draws the nearby screen's destination and source place pickers. When given a non-null selection,
 * each public function picks its own header and hint strings and hands them to a private helper.
 * That helper wraps PlaceView in a padded, fixed-height box and maps the source flag to
 * PlaceView's suppression flag.
 */
package app.nearby.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.directions2.ViewTracker
import app.place.PlaceSelection
import app.place.PlaceView
import app.res.ResourceIds

@Composable
fun showPlaceView(
    place: PlaceSelection?,
    yi13nSender: ViewTracker,
    onPlaceUpdated: (PlaceSelection) -> Unit
) {
    // A null selection draws nothing, and the destination picker always passes false as its source
    // flag.
    if (place != null) {
        val title = stringResource(ResourceIds.nearbyDstPlaceTitle)
        val message = stringResource(ResourceIds.nearbyDstPlaceMessage)
        drawPlaceContent(title, message, false, place, yi13nSender, onPlaceUpdated)
    }
}

@Composable
private fun drawPlaceContent(
    title: String,
    message: String,
    isSource: Boolean = false,
    place: PlaceSelection = PlaceSelection.Empty,
    yi13nSender: ViewTracker,
    onPlaceUpdated: (PlaceSelection) -> Unit
) {
    // The 16 dp horizontal padding comes before the height, so the box is held to 36 dp tall with
    // its content anchored top-start.
    Box(
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .height(36.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The place view's leading modifier parameter is left at its default
        PlaceView(
            headerText = title,
            hintText = message,
            isSuppressed = isSource,
            placeSelection = place,
            viewTracker = yi13nSender,
            onPlaceUpdated = onPlaceUpdated
        )
    }
}

@Composable
fun showSrcPlaceView(
    place: PlaceSelection?,
    yi13nSender: ViewTracker,
    isSource: Boolean,
    onPlaceUpdated: (PlaceSelection) -> Unit
) {
    // As with the destination picker, a null place draws nothing. Here the caller decides whether
    // the picker is suppressed.
    if (place != null) {
        val title = stringResource(ResourceIds.nearbySrcPlaceTitle)
        val message = stringResource(ResourceIds.nearbySrcPlaceMessage)
        
        drawPlaceContent(
            title = title,
            message = message,
            isSource = isSource,
            place = place,
            yi13nSender = yi13nSender,
            onPlaceUpdated = onPlaceUpdated
        )
    }
}
