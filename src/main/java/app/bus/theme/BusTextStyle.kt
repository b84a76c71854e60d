package app.bus.theme

import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * Each style defaults to a copy of body, so a caller-supplied body carries into every style
 * not passed explicitly. A parameter default may only refer to parameters declared before it.
 * copy() does not rederive the styles; it keeps their current values.
 */
data class BusTextStyle(
    private val busColor: BusColor,
    val body: TextStyle = TextStyle(
        fontFamily = BusTypography.fontFamily,
        letterSpacing = 0.em,
        platformStyle = PlatformTextStyle(includeFontPadding = false)
    ),
    val estimationName: TextStyle = body.copy(
        fontSize = 18.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = BusTypography.fontFamily,
        platformStyle = PlatformTextStyle(includeFontPadding = false)
    ),
    val estimationRoute: TextStyle = body.copy(
        fontFamily = BusTypography.fontFamily
    ),
    val dialogSectionText: TextStyle = body.copy(
        color = busColor.text_primary,
        fontSize = 14.sp,
    ),
    val textHeader: TextStyle = body.copy(
        color = busColor.text_primary,
        fontFamily = BusTypography.fontFamily
    ),
    val textDescription: TextStyle = body.copy(
        color = busColor.text_primary,
        fontFamily = BusTypography.fontFamily
    )
)
