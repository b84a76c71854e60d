/*
 * Holds a reusable composable lambda that draws the top app bar with the notification center
 * title.
 */
package app.notification

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.res.ResourceIds
import bus.ui.actionbar.BusTopAppBar

object ComposableSingletons {
    val notificationCenterLambda =
        @Composable {
            BusTopAppBar(stringResource(ResourceIds.notification_center_title))
        }
}
