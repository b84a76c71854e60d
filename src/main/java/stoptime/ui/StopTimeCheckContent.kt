/*
 * Draws a full-height screen for one stop's arrival estimate. From top to bottom it shows a title,
 * the stop name, a tappable "go to stop" row, a large auto-sized estimate, a seconds line and a
 * volume slider. The composable keeps no state of its own: it draws only what it is passed and
 * reports taps and slider moves through the two callbacks. The caller must pass the updated volume
 * back in for the slider to move. The layout depends on weighted children, which split the height
 * that the fixed-size elements leave over.
 */
package stoptime.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Slider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.bus.theme.BusTheme
import app.bus.ui.BusBannerColumn
import app.res.ResourceIds
import app.res.ValueIds
import app.transit.Stop
import bus.ui.view.AutoSizingText
import bus.ui.view.IconFontIcon
import com.joanzapata.iconify.fonts.MaterialIcons
import estimation.BusEstimation
import estimation.styledText
import app.config.ScaffoldConfig

/**
 * Highlight is used only when styling the estimate text. Volume is shown as a slider position
 * within 0 to maxVolume.
 */
@Composable
fun StopTimeCheckContent(
    stop: Stop,
    estimation: BusEstimation,
    highlight: Boolean,
    volume: Int,
    maxVolume: Int,
    onGotoStopClicked: (Stop) -> Unit,
    onVolumeChanged: (Int) -> Unit,
) {
    // Read here because styledText needs a Context, and LocalContext can only be read during
    // composition.
    val context = LocalContext.current

    // For example, routeName "12" with pathName "North" gives "12 - North". An empty pathName
    // gives just "12", with no trailing separator.
    val title = if (stop.pathName.isNotEmpty()) {
        stop.routeName + " - " + stop.pathName
    } else {
        stop.routeName
    }

    BusBannerColumn(config = ScaffoldConfig()) {
        Column(
            modifier = Modifier
                .background(MaterialTheme.colors.primary)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The weight with fill set to true makes this column take all the height not used by
            // the spacer and slider block below, which keeps the slider at the bottom of the
            // screen.
            Column(
                modifier = Modifier
                    .weight(1f, true)
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Spacer(Modifier.height(16.dp))

                Text(
                    text = title,
                    color = colorResource(id = ValueIds.stopTimeText),
                    fontSize = BusTheme.getTextSp(24),
                    fontWeight = FontWeight.Normal
                )
                Spacer(Modifier.height(8.dp))

                Text(
                    text = stop.stopName,
                    color = colorResource(id = ValueIds.stopTimeText),
                    fontSize = BusTheme.getTextSp(24),
                    fontWeight = FontWeight.Normal
                )
                Spacer(Modifier.height(8.dp))

                // Aligned to the end edge of the column. The whole row, label and arrow, is the
                // click target, and it passes back the same stop this screen was built with.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .align(alignment = Alignment.End)
                        .clickable {
                            onGotoStopClicked(stop)
                        },
                ) {
                    Text(
                        text = stringResource(id = ResourceIds.gotoStop),
                        color = colorResource(id = ValueIds.stopTimeText),
                        fontSize = BusTheme.getTextSp(20),
                        fontWeight = FontWeight.Normal
                    )
                    Spacer(Modifier.width(4.dp))
                    IconFontIcon.ShowIconFont(
                        modifier = Modifier.size(20.dp),
                        icon = MaterialIcons.md_arrow_forward,
                        tint = Color.White,
                        contentDescription = null
                    )
                }

                // The weight gives the estimate box whatever height is left after the titles, the
                // link row and the seconds line. That gives AutoSizingText a bounded area in which
                // to fit the text, between 10sp and the theme-scaled 200 size.
                Box(
                    Modifier
                        .weight(1f, true)
                        .padding(horizontal = 40.dp, vertical = 0.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The styled result is turned into a plain String, so only this style's color,
                    // italic and centering apply to what is shown.
                    AutoSizingText(
                        text = estimation.estimate.styledText(context, highlight).toString(),
                        modifier = Modifier.align(Alignment.Center),
                        maxFontSize = BusTheme.getTextSp(200),
                        minFontSize = 10.sp,
                        style = BusTheme.localTextStyles.current.body.copy(
                            color = colorResource(id = ValueIds.stopTimeText),
                            fontWeight = FontWeight.Normal,
                            fontStyle = FontStyle.Italic,
                            textAlign = TextAlign.Center,
                        )
                    )
                }

                // The wait in milliseconds is divided by 1000 and formatted into the
                // arrivalSeconds string, right-aligned and kept to one line.
                Text(
                    text = stringResource(id = ResourceIds.arrivalSeconds, estimation.waitMillis / 1000),
                    modifier = Modifier
                        .align(alignment = Alignment.End),
                    color = colorResource(id = ValueIds.stopTimeText),
                    fontSize = 14.sp,
                    maxLines = 1
                )
            }

            Spacer(Modifier.height(20.dp))
            // A white strip that holds the slider, padded 6dp above and below.
            Column(
                modifier = Modifier
                    .wrapContentSize(Alignment.Center)
                    .background(Color.White),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Spacer(Modifier.height(6.dp))
                // The slider reports a float, and toInt truncates it, so a drag position of 3.7
                // reports 3. With steps set to 0 the slider moves continuously, so dragging within
                // one unit can report the same integer several times.
                Slider(
                    value = volume.toFloat(),
                    onValueChange = { event -> onVolumeChanged(event.toInt()) },
                    valueRange = 0f..maxVolume.toFloat(),
                    steps = 0
                )
                Spacer(Modifier.height(6.dp))
            }
        }
    }
}
