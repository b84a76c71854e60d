/*
 * Renders a tappable, bordered input field that shows a title, then a value or hint, then an
 * optional icon. TrainInput decides what text to show and builds one spoken description for the
 * whole field. It then hands layout to TrainInputBox, which draws a rounded surface holding a
 * clickable row. The content is passed as a slot lambda that receives a weight modifier from the
 * row, so callers can place any composable in the middle.
 */
package app.railway.ui

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.bus.theme.BusTheme

@Composable
fun TrainInput(
    modifier: Modifier = Modifier,
    title: String,
    hint: String,
    content: String,
    @DrawableRes iconRes: Int?,
    @StringRes descriptionRes: Int,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    // An empty content string switches both the displayed text and its style to the hint variant.
    val empty = content.isEmpty()
    val textToShow = if (empty) hint else content
    TrainInputBox(
        // Accessibility reads the whole field as a single description.
        modifier = modifier.clearAndSetSemantics {
            // For example, title "From" with empty content and hint "Choose station" yields "From
            // Choose station " followed by the resolved resource text.
            contentDescription = title + " " + textToShow + " " + context.getString(descriptionRes)
        },
        title = title,
        content = { Text(textToShow, style = if (empty) TrainInputDefaults.hintStyle() else TrainInputDefaults.contentStyle(), modifier = it) },
        iconRes = iconRes,
        onClick = onClick
    )
}

@Composable
fun TrainInputBox(
    modifier: Modifier = Modifier,
    title: String,
    description: String = title,
    minWidth: Dp = TrainInputDefaults.minWidth,
    content: @Composable RowScope.(Modifier) -> Unit = {},
    @DrawableRes iconRes: Int?,
    onClick: () -> Unit,
) {
    // The corner radius is taken from minWidth.
    val shape = RoundedCornerShape(minWidth)
    val borderColor: Color = BusTheme.localBusColors.current.border
    Surface(
        modifier = modifier,
        shape = shape,
        border = BorderStroke(2.dp, borderColor)
    ) {
        // The 56.dp minimum keeps the row tall enough to tap even with short text.
        Row(
            modifier = Modifier
                .clickable(onClick = onClick)
                .heightIn(min = 56.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = title,
                modifier = Modifier
                    .padding(start = 20.dp, end = 12.dp, top = 8.dp, bottom = 8.dp)
                    .semantics { contentDescription = description },
                style = TrainInputDefaults.titleStyle(),
            )
            // Weight with fill=true makes the content take all leftover width, which pushes the
            // icon to the end.
            content(Modifier.weight(1f, true))
            // With a null iconRes no icon is drawn. When an icon is drawn it has no content
            // description, so accessibility services skip it.
            if (iconRes != null) {
                Icon(
                    painter = painterResource(id = iconRes),
                    tint = BusTheme.localBusColors.current.icon_primary,
                    contentDescription = null,
                    modifier = Modifier.padding(end = 24.dp),
                )
            }
        }
    }
}
