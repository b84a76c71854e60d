/*
 * Holds one shared composable lambda that draws the nearby icon; its painter and description are
 * resolved from resources each time it runs inside a composition.
 */
package app.nearby2

import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import app.res.DrawableIds
import app.res.ResourceIds

object NearbySingletons {
    val nearbyIconLambda: (@Composable () -> Unit) = {
        Icon(
            painter = painterResource(id = DrawableIds.nearbyIcon),
            contentDescription = stringResource(id = ResourceIds.nearbyIconDescription)
        )
    }
}
