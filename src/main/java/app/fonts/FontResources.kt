package app.fonts

import com.quatador.mobile.client.android.abu.bus.R

/**
 * The app ships three faces (regular, medium, bold); each weight takes the nearest of them.
 */
object FontResources {
    val extraLight = R.font.app_font_regular
    val light = R.font.app_font_regular
    val normal = R.font.app_font_regular
    val medium = R.font.app_font_medium
    val semiBold = R.font.app_font_medium
    val bold = R.font.app_font_bold
    val extraBold = R.font.app_font_bold
    val black = R.font.app_font_bold
    val italic = R.font.app_font_regular
}
