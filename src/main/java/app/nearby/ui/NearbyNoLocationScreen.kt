/*
 * Shows the no-location empty state with a fixed icon, title and message, delegating rendering to
 * showEmptyView. The action label is filled in only when the state asks for a permission request.
 */
package app.nearby.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.nearby.NearbyViewModel
import app.res.DrawableIds
import app.res.ResourceIds

@Composable
fun showNoLocationScreen(
    noLocation: NearbyViewModel.NearbyState.NoLocationState,
    onAction: (() -> Unit)? = null
) {
    // showEmptyView adds its own 30 dp top padding after this full-size modifier.
    val modifier = Modifier.fillMaxSize()
    val icon = DrawableIds.noLocationIcon
    val title = stringResource(ResourceIds.nearbyNoLocationTitle)
    val message = stringResource(ResourceIds.nearbyNoLocationMessage)
    
    // When no permission request is pending, the label is left empty, but onAction is still
    // forwarded unchanged.
    val actionText = if (noLocation.showPermissionRequest) {
        stringResource(ResourceIds.nearbyNoLocationAction)
    } else {
        ""
    }
    
    showEmptyView(
        modifier = modifier,
        icon = icon,
        title = title,
        message = message,
        actionText = actionText,
        onAction = onAction
    )
}
