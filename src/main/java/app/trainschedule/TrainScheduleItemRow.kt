/*
 * Draws one schedule row as three side-by-side text cells: the train name, then the arrival time
 * and the departure time. The row exposes one caller-supplied accessibility description in place
 * of its cells' own text. Cell widths come from the ScheduleColumn weights, and every cell starts
 * from one text style built from the current BusTheme.
 */
package app.trainschedule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.bus.theme.BusTheme
import app.bus.theme.BusTypography
import bus.ui.view.AutoSizingText

/**
 * All four strings are shown as given, so any time formatting must happen before this call.
 */
@Composable
fun TrainScheduleItemRow(
    modifier: Modifier = Modifier,
    trainName: String,
    arrivalTime: String,
    departureTime: String,
    a11yContentDescription: String
) {
    Row(
        modifier = modifier.clearAndSetSemantics {
            // clearAndSetSemantics drops the semantics of the child cells, so accessibility
            // services announce only a11yContentDescription for the whole row rather than three
            // separate strings.
            contentDescription = a11yContentDescription
        },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The style is built inside the composable because it reads BusTheme composition locals;
        // text is centred and font padding is kept, so every cell starts from the same line
        // metrics.
        val textStyle = TextStyle(
            color = BusTheme.localBusColors.current.listItemText,
            fontSize = BusTheme.localTextSize.current.listItem.fontSize,
            textAlign = TextAlign.Center,
            lineHeight = BusTheme.localTextSize.current.listItem.lineHeight,
            platformStyle = PlatformTextStyle(includeFontPadding = true)
        )

        // The weights 0.4, 0.3 and 0.3 sum to 1.0, so on a 400dp-wide row this cell gets 160dp and
        // each time cell gets 120dp; the padding is taken inside each share.
        Text(
            text = trainName,
            modifier = Modifier
                .weight(ScheduleColumn.STATION_NAME.weight)
                .padding(horizontal = 4.dp, vertical = 12.dp),
            style = textStyle
        )

        // The time cells switch to normal weight and the app font family, pass the base list-item
        // size as the maximum font size, and stay on a single line.
        AutoSizingText(
            text = arrivalTime,
            modifier = Modifier
                .weight(ScheduleColumn.ARRIVAL_TIME.weight)
                .padding(horizontal = 4.dp, vertical = 12.dp),
            maxFontSize = textStyle.fontSize,
            style = textStyle.copy(
                fontWeight = FontWeight.Normal,
                fontFamily = BusTypography.fontFamily
            ),
            singleLine = true
        )

        // Uses the same settings as the arrival cell, so both time columns look the same.
        AutoSizingText(
            text = departureTime,
            modifier = Modifier
                .weight(ScheduleColumn.DEPARTURE_TIME.weight)
                .padding(horizontal = 4.dp, vertical = 12.dp),
            maxFontSize = textStyle.fontSize,
            style = textStyle.copy(
                fontWeight = FontWeight.Normal,
                fontFamily = BusTypography.fontFamily
            ),
            singleLine = true
        )
    }
}
