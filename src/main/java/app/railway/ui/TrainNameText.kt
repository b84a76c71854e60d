/*
 * Draws a one-line label on a pill-shaped background, where the caller's color only fills the
 * shape and the text color, size and line height all come from BusTheme.
 */
package app.railway.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.bus.theme.BusTheme

@Composable
fun TrainNameText(
    modifier: Modifier = Modifier,
    text: String,
    color: Color
) {
    // Background comes before padding, so the fill also covers the 12dp by 2dp inset around the
    // text. With 16sp text on a 24sp line, the 59dp corner radius is more than half the badge
    // height, so the ends come out fully round. Text that is too long is cut to one line ending in
    // an ellipsis.
    Text(
        text = text,
        modifier = modifier.background(
            color, RoundedCornerShape(59.dp)
        )
            .padding(
                horizontal = 12.dp,
                vertical = 2.dp
            ),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = TextStyle(
            color = BusTheme.localBusColors.current.badgeTextColor,
            fontSize = BusTheme.getTextSp(16),
            lineHeight = BusTheme.getTextSp(24),
            textAlign = TextAlign.Center,
            platformStyle = PlatformTextStyle(
                includeFontPadding = true
            )
        )
    )
}
