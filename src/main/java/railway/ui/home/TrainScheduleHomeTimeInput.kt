/*
 * Lays out a date label and a time label side by side with a thin divider between them, or stacks
 * them when they do not fit in the available width. Both strings are measured with the shared
 * content style before layout, and the summed width decides the orientation. Each label forwards
 * taps to its own callback. Once the orientation is known, a corner size taken from
 * TrainInputDefaults is reported through updateCornerSize, so the caller can adapt its container
 * shape to the chosen layout.
 */
package railway.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.bus.theme.LocalBusColors as localBusColors
import app.extensions.toPx
import app.extensions.toDp
import app.railway.ui.TrainInputDefaults

/**
 * Draws a vertical bar, 18dp tall and of the given width, in the theme's single-line primary
 * colour.
 */
@Composable
private fun Divider(width: Dp) {
    Box(
        modifier = Modifier.width(width).height(18.dp)
            .background(localBusColors.current.single_line_primary)
    )
}

@Composable
fun TrainScheduleHomeTimeInput(
    modifier: Modifier = Modifier,
    dateText: String,
    onDateClicked: () -> Unit,
    timeText: String,
    onTimeClicked: () -> Unit,
    updateCornerSize: (Dp) -> Unit
) {
    val defaults = TrainInputDefaults

    BoxWithConstraints {
        // Measured text widths come back in pixels, so the constraint is brought into whole pixels
        // for comparison.
        val maxWidth = this.maxWidth.toPx().toInt()
        val measurer = rememberTextMeasurer()
        val contentMargin = 16.dp
        val contentMarginPx = contentMargin.toPx().toInt()
        // The date is measured with the same style and single-line limit the Text below uses, so
        // the fit test matches what is drawn.
        val t1 = measurer.measure(
            text = dateText,
            style = defaults.contentStyle(),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        ).size.width
        val dividerWidth = 2.dp
        val dividerWidthPx = dividerWidth.toPx().toInt()
        // The margin is added here for the time label's start padding. Together with the date's
        // end padding counted below, the test sums both margins, the divider and both texts.
        val t2 = measurer.measure(
            text = timeText,
            style = defaults.contentStyle(),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        ).size.width + contentMarginPx

        // Stack date and time vertically when they don't fit on one line
        val isVertical = t1 + contentMarginPx + dividerWidthPx + t2 > maxWidth

        if (isVertical) {
            // Caps the date's width so the divider still fits at the end of the first row.
            val contentWidth = (maxWidth - dividerWidthPx - contentMarginPx).toDp()

            Column(
                modifier = modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = dateText,
                        modifier = Modifier
                            .width(contentWidth)
                            .clickable { onDateClicked() },
                        maxLines = 1,
                        style = defaults.contentStyle()
                    )
                    Divider(dividerWidth)
                }
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = timeText,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onTimeClicked() },
                    maxLines = 1,
                    style = defaults.contentStyle()
                )
            }
        } else {
            Row(
                modifier = modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = dateText,
                    modifier = Modifier
                        .clickable { onDateClicked() }
                        .padding(end = contentMargin),
                    maxLines = 1,
                    style = defaults.contentStyle()
                )
                Divider(dividerWidth)
                // weight(1f) gives the time label all width left after the date, margin and
                // divider.
                Text(
                    text = timeText,
                    modifier = Modifier
                        .weight(1f)
                        .clickable { onTimeClicked() }
                        .padding(start = contentMargin),
                    maxLines = 1,
                    style = defaults.contentStyle()
                )
            }
        }

        // The stacked layout reports defaults.minHeight and the single row reports
        // defaults.minWidth.
        val cornerSize = if (isVertical) defaults.minHeight else defaults.minWidth
        // Keyed on isVertical, so the callback runs on first composition and again only when the
        // orientation flips, not on every text change.
        LaunchedEffect(isVertical) {
            updateCornerSize(cornerSize)
        }
    }
}
