package app.widget

import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import app.style.ContainerStyle

/** A screen's body on the style's background. */
@Composable
fun ScreenContainer(style: ContainerStyle, content: @Composable () -> Unit) {
    Surface(color = style.background(), content = content)
}
