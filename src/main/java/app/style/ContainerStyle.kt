package app.style

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** How a screen's body is drawn: the theme's background. */
class ContainerStyle {
    @Composable
    fun background(): Color = MaterialTheme.colors.background
}
