/*
 * Holds one shared instance that exposes two composable lambdas. One draws the schedule icon with
 * its localized content description. The other draws nothing.
 */
package railway

import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import app.res.DrawableIds
import app.res.ResourceIds

class ComposableSingletons {

    companion object {
        val instance = ComposableSingletons()
    }

    /**
     * Each lambda lives in its own object, so it is built once and every ComposableSingletons
     * instance reads that same lambda.
     */
    private object IconLambda {
        val instance: @Composable () -> Unit = {
            Icon(
                painter = painterResource(id = DrawableIds.scheduleIcon),
                contentDescription = stringResource(ResourceIds.scheduleIconDescription)
            )
        }
    }

    private object EmptyLambda {
        val instance: @Composable () -> Unit = {}
    }

    val iconLambda = IconLambda.instance
    val emptyLambda = EmptyLambda.instance
}
