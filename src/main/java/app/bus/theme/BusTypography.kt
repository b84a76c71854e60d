/*
 * Defines the app's font family from bundled font resources and a Material Typography that uses it
 * as the default family, which BusTheme passes to MaterialTheme.
 */
package app.bus.theme

import androidx.compose.material.Typography
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import app.fonts.FontResources

object BusTypography {
    /**
     * Nine faces, one for each weight from ExtraLight to Black plus an italic. The italic uses
     * Font's default weight. Compose picks the face that matches the requested weight and style.
     */
    val fontFamily = FontFamily(
        Font(FontResources.extraLight, FontWeight.ExtraLight),
        Font(FontResources.light, FontWeight.Light),
        Font(FontResources.normal, FontWeight.Normal),
        Font(FontResources.medium, FontWeight.Medium),
        Font(FontResources.semiBold, FontWeight.SemiBold),
        Font(FontResources.bold, FontWeight.Bold),
        Font(FontResources.extraBold, FontWeight.ExtraBold),
        Font(FontResources.black, FontWeight.Black),
        Font(FontResources.italic, style = FontStyle.Italic)
    )

    val typography = Typography(
        defaultFontFamily = fontFamily
    )
}
