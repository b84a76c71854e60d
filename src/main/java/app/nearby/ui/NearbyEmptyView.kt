/*
 * Renders a generic empty state by passing an icon, title, message and optional action through to
 * EmptyViewContent, renaming message to subtitle and actionText to buttonText.
 */
package app.nearby.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.res.DrawableIds
import com.quatador.mobile.client.android.abu.bus.ui.view.EmptyViewContent

@Composable
fun showEmptyView(
    modifier: Modifier = Modifier,
    @DrawableRes icon: Int = DrawableIds.emptyViewIcon,
    title: String = "",
    message: String = "",
    actionText: String = "",
    onAction: (() -> Unit)? = null
) {
    // The 30 dp top padding is chained after the caller's modifier, so it applies inside any size
    // the caller already set.
    val defaultModifier = modifier
        .padding(top = 30.dp)
        
    EmptyViewContent(
        modifier = defaultModifier,
        imageRes = icon,
        title = title,
        subtitle = message,
        buttonText = actionText,
        onButtonClick = onAction
    )
}
