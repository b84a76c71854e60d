/*
 * Holds the padding, row height, font sizes and colors shared by Settings Compose UI. Every value
 * is fixed except the account title color, which follows the active bus theme.
 */
package app.settings.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.bus.theme.BusTheme

/**
 * Shared styling defaults for Settings Compose UI call sites.
 */
object SettingsComposeDefaults {

    val horizontalPadding = 16.dp
    val rowHeight = 60.dp
    val bodyFontSize = 17.sp
    val subtitleFontSize = 14.sp
    val captionFontSize = 13.sp
    val titleFontSize = 20.sp
    val headlineFontSize = 21.sp
    val secondaryTextColor: Color = Color.Black.copy(alpha = 0.60f)
    val primaryTextColor: Color = Color.Black.copy(alpha = 0.87f)

    val accountTitleTextColor: Color
        /**
         * This getter is composable, so it can be read only during composition, where the current
         * bus colors are available.
         */
        @Composable get() {
            return BusTheme.localBusColors.current.accountTitleColor
        }
    val tintColor: Color = Color(0xFF979BA7)

}
