/*
 * Shows an icon-font glyph as a Compose Material icon by wrapping the glyph in an IconDrawable and
 * handing it over as a painter.
 */
package bus.ui.view

import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.Icon as IconifyIcon

object IconFontIcon {
    @Composable
    fun ShowIconFont(
        modifier: Modifier = Modifier,
        icon: IconifyIcon,
        tint: Color = Color.Unspecified,
        contentDescription: String?,
    ) {
        // IconDrawable needs an Android Context, so the composition's current context is read
        // here.
        val context = LocalContext.current

        // With the default Color.Unspecified tint, Material Icon applies no colour filter, so the
        // drawable keeps its own colour.
        Icon(
            painter = rememberDrawablePainter(IconDrawable(context, icon)),
            contentDescription = contentDescription,
            modifier = modifier,
            tint = tint
        )
    }
}
