/*
 * Builds a scrollable widget-introduction screen: a title with a badge, a description, then four
 * titled sections made of icon-led feature lines, descriptions and side-by-side image pairs. The
 * public composable reads theme colors and text sizes from BusTheme composition locals, and the
 * private helpers read the same locals themselves. Spacing between sections is set by the caller
 * through each helper's padding argument. When showButton is true, a fixed-height button is
 * layered over the bottom of the outer Box, and a spacer at the end of the scroll content keeps
 * room for it.
 */
package app.settings.compose

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.bus.theme.BusTheme
import app.bus.theme.BusTypography
import app.res.DrawableIds
import app.res.ResourceIds
import com.quatador.mobile.client.android.abu.bus.ui.view.BusButton

/**
 * The showButton flag controls both the overlaid button and the trailing spacer, so the two always
 * appear together; onButtonClicked is passed straight to the button's onClick.
 */
@Composable
fun widgetIntroductionScreen(
    showButton: Boolean,
    onButtonClicked: () -> Unit
) {
    // Colors and text sizes are read once here for the header texts; the helpers below look them
    // up again on their own.
    val colors = BusTheme.localBusColors.current
    val textSizes = BusTheme.localTextSize.current
    Box(
        modifier = Modifier.padding(horizontal = 24.dp)
    ) {
        // Only this Column scrolls; the button Box drawn after it in the same parent stays fixed
        // and sits on top of the scrolled content.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(top = 16.dp, bottom = 24.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(ResourceIds.widgetIntroTitle),
                    modifier = Modifier.padding(end = 8.dp),
                    color = colors.text_primary,
                    fontSize = textSizes.headline.fontSize,
                    fontWeight = FontWeight.Bold,
                )
                // The rounded background is applied to this Box, and the inner Text's own padding
                // sets the gap between the badge text and its edge.
                Box(
                    modifier = Modifier
                        .background(
                            color = colors.tagBackground,
                            shape = RoundedCornerShape(8.dp)
                        )
                ) {
                    Text(
                        text = stringResource(ResourceIds.widgetIntroBadge),
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        color = colors.tagText,
                        fontSize = textSizes.caption.fontSize,
                        fontFamily = BusTypography.fontFamily
                    )
                }
            }
            Text(
                text = stringResource(ResourceIds.widgetIntroDescription),
                modifier = Modifier.padding(top = 8.dp),
                color = colors.text_secondary,
                fontSize = textSizes.body.fontSize,
            )
            // Padding values are top gaps in dp, turned into Dp by the helpers, so 24f here leaves
            // 24dp above this section title.
            sectionTitle(ResourceIds.widgetIntroFirstSectionTitle, padding = 24f)
            iconLeadingText(DrawableIds.widgetIntroFirstFeatureIcon, ResourceIds.widgetIntroFirstFeature, padding = 14f)
            iconLeadingText(DrawableIds.widgetIntroSecondFeatureIcon, ResourceIds.widgetIntroSecondFeature, padding = 20f)
            sectionTitle(ResourceIds.widgetIntroSecondSectionTitle, padding = 30f)
            sectionDescription(ResourceIds.widgetIntroSecondSectionDescription)
            duoImages(DrawableIds.widgetIntroSecondSectionLeftImage, DrawableIds.widgetIntroSecondSectionRightImage)
            sectionTitle(ResourceIds.widgetIntroThirdSectionTitle, padding = 24f)
            sectionDescription(ResourceIds.widgetIntroThirdSectionDescription)
            duoImages(DrawableIds.widgetIntroThirdSectionLeftImage, DrawableIds.widgetIntroThirdSectionRightImage)
            sectionTitle(ResourceIds.widgetIntroFourthSectionTitle, padding = 24f)
            // This 36dp spacer plus the Column's 24dp bottom padding adds up to 60dp, the height
            // of the button Box, so at full scroll the last title ends just above the button
            // instead of under it.
            if (showButton) {
                Spacer(Modifier.height(36.dp))
            }
        }
        if (showButton) {
            // Aligned to BottomCenter of the outer Box, this 60dp strip stays pinned to the bottom
            // while the Column scrolls beneath it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
                    .align(Alignment.BottomCenter)
            ) {
                BusButton(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.Center),
                    text = stringResource(ResourceIds.widgetIntroButton),
                    onClick = onButtonClicked
                )
            }
        }
    }
}

/**
 * The padding argument is the only gap above the title, which lets callers give each section a
 * different top spacing.
 */
@Composable
private fun sectionTitle(
    @StringRes text: Int,
    padding: Float
) {
    Text(
        text = stringResource(text),
        modifier = Modifier.padding(top = padding.dp),
        color = BusTheme.localBusColors.current.text_primary,
        fontSize = BusTheme.localTextSize.current.title.fontSize,
        fontWeight = FontWeight.Bold
    )
}

/**
 * The top gap here is fixed at 8dp, and the body line height is set along with the font size for
 * multi-line text.
 */
@Composable
private fun sectionDescription(@StringRes text: Int) {
    Text(
        text = stringResource(text),
        modifier = Modifier.padding(top = 8.dp),
        color = BusTheme.localBusColors.current.text_secondary,
        fontSize = BusTheme.localTextSize.current.body.fontSize,
        lineHeight = BusTheme.localTextSize.current.body.lineHeight
    )
}

/**
 * Draws one feature line: the icon sits in a light-gray circle with a 4dp inset, and the text
 * starts 12dp to its right, both centered vertically.
 */
@Composable
private fun iconLeadingText(
    @DrawableRes icon: Int,
    @StringRes text: Int,
    padding: Float
) {
    Row(
        modifier = Modifier.padding(top = padding.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .background(
                    color = Color(0xFFF1F1F5),
                    shape = CircleShape
                )
                .padding(4.dp)
        ) {
            // A null contentDescription marks the icon as decorative, so accessibility services
            // skip it and read only the text beside it.
            Image(
                painter = painterResource(icon),
                contentDescription = null
            )
        }
        Text(
            text = stringResource(text),
            modifier = Modifier.padding(start = 12.dp),
            color = BusTheme.localBusColors.current.text_secondary,
            fontSize = BusTheme.localTextSize.current.body.fontSize,
            lineHeight = BusTheme.localTextSize.current.body.lineHeight
        )
    }
}

/**
 * Both images get weight 1f, so they split the row width left after the 6dp spacer; on a 312dp row
 * each gets 153dp, and both are fixed at 380dp high.
 */
@Composable
private fun duoImages(
    @DrawableRes left: Int,
    @DrawableRes right: Int
) {
    Row(modifier = Modifier.padding(top = 12.dp)) {
        Image(
            painter = painterResource(left),
            contentDescription = null,
            modifier = Modifier
                .height(380.dp)
                .weight(1f)
        )
        Spacer(
            modifier = Modifier.width(6.dp)
        )
        Image(
            painter = painterResource(right),
            contentDescription = null,
            modifier = Modifier
                .height(380.dp)
                .weight(1f)
        )
    }
}
