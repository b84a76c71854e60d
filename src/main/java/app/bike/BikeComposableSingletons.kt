/*
 * Provides two fixed composable lambdas, one drawing the bike info icon with a localized
 * description and one drawing a sheet header. Because they are vals inside an object, each lambda
 * instance is created once and reused by every caller instead of being rebuilt on each
 * recomposition. The header lambda reads its colors and text style from the bus theme's
 * composition locals, so it follows whatever theme is active where it is composed.
 */
package app.bike

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import app.R
import app.bus.theme.LocalBusColors
import app.bus.theme.LocalTextStyles
import app.bus.theme.BusTheme.getTextSp as scalableSp
import com.quatador.mobile.client.android.abu.bus.bike.BikeSheetDragHandle

internal object BikeComposableSingletons {
    /**
     * Icon with a localized content description, so accessibility services can announce it.
     */
    val iconLambda: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_bike_info),
            contentDescription = stringResource(R.string.bike_info_description),
        )
    }

    // Drag handle above a row of two monospaced labels
    val textLambda: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            BikeSheetDragHandle(LocalBusColors.current.dragHandle)
            // SpaceBetween pushes the first label to the start edge and the second to the end
            // edge, which is why their paddings mirror each other: start 12 on one and end 12 on
            // the other.
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                // Both labels share this one style: the theme's body style with the secondary text
                // color, a monospaced font and a size taken from getTextSp(14).
                val textStyle = LocalTextStyles
                    .current
                    .body
                    .copy(
                        color = LocalBusColors.current.text_secondary,
                        fontSize = scalableSp(14),
                        fontFamily = FontFamily.Monospace,
                    )
                // Start-side label, inset 12.dp from the leading edge.
                Text(
                    text = stringResource(
                        R.string.bike_sheet_label_start,
                    ),
                    modifier = Modifier.padding(start = 12.dp, bottom = 9.dp, top = 2.dp),
                    style = textStyle,
                )
                // End-side label, inset 12.dp from the trailing edge, with the same top and bottom
                // padding as the start label so the two line up.
                Text(
                    text = stringResource(
                        R.string.bike_sheet_label_end,
                    ),
                    modifier = Modifier.padding(end = 12.dp, bottom = 9.dp, top = 2.dp),
                    style = textStyle,
                )
            }
        }
    }
}
