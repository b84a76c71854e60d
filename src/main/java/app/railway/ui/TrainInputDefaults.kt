/*
 * Provides theme-aware text styles and minimum dimensions for the train input. The hint style is
 * built from the content style, and the title style is built separately. Each style reads theme
 * composition locals, so the functions must run inside composition.
 */
package app.railway.ui

import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.bus.theme.BusTheme
import app.bus.theme.TextStyleMerger

object TrainInputDefaults {
    @Composable
    fun contentStyle(): TextStyle {
        // Starting from the ambient style lets any property not overridden below inherit from the
        // surrounding theme.
        val base = LocalTextStyle.current
        val modeColor = BusTheme.localBusColors.current.text_primary
        // The fixed 18sp size and 24sp line height go to TextStyleMerger together with the theme's
        // content text-size option.
        return TextStyleMerger.merge(
            textStyle = base.copy(
                color = modeColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 24.sp,
            ),
            textSizeOption = BusTheme.localTextSize.current.contentTextSize,
        )
    }

    val minWidth: Dp = 75.dp
    val minHeight: Dp = 28.dp

    @Composable
    fun hintStyle(): TextStyle {
        // Reusing contentStyle keeps the hint's size and line height tied to the content text, so
        // only color and weight differ.
        val base = contentStyle()
        return base.copy(
            color = BusTheme.localBusColors.current.text_placeholder,
            fontWeight = FontWeight.Normal,
        )
    }

    @Composable
    fun titleStyle(): TextStyle {
        // Title styling also starts from the ambient style but passes the title size option
        // instead of the content size option.
        val base = LocalTextStyle.current
        val modeColor = BusTheme.localBusColors.current.titleTextColor
        return TextStyleMerger.merge(
            textStyle = base.copy(color = modeColor, fontWeight = FontWeight.Normal),
            textSizeOption = BusTheme.localTextSize.current.titleTextSize,
        )
    }
}
