/*
 * Each function returns a composable lambda instead of drawing at once, so a caller can pass it as
 * slot content; both draw a white 28 dp Ionicons glyph.
 */
package app.directions

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import bus.ui.view.IconFontIcon
import com.joanzapata.iconify.fonts.IoniconsIcons

/** The icons of the route-planning header's buttons: swap the places, search the routes. */
internal object WidgetItemContent {
    /**
     * A new lambda is built on every call.
     */
    fun swapIcon(): @Composable () -> Unit = {
        IconFontIcon.ShowIconFont(Modifier.size(28.dp), IoniconsIcons.ion_arrow_swap, Color.White, "swap")
    }

    fun searchIcon(): @Composable () -> Unit = {
        IconFontIcon.ShowIconFont(Modifier.size(28.dp), IoniconsIcons.ion_search, Color.White, "search")
    }
}
