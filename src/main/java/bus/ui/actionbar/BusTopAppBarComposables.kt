package bus.ui.actionbar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import app.res.DrawableIds

/**
 * Slot lambdas are created once with the object and reused across every composition.
 */
object BusTopAppBarComposables {
    // Top app bar with a sample route title and the action icons.
    val titleSlot: @Composable () -> Unit = {
        BusTopAppBar(title = "306 中平街 - 基隆車站(經定西路) - 板橋火車站",actions=iconSlot)
    }

    // Empty row content.
    val firstSlot: @Composable RowScope.() -> Unit = {

    }
    // Empty row content.
    val secondSlot: @Composable RowScope.() -> Unit = {

    }

    // Empty row content.
    val thirdSlot: @Composable RowScope.() -> Unit = {

    }
    // Three action icons without content descriptions.
    val iconSlot: @Composable RowScope.() -> Unit = {
        Icon(painter= painterResource(id = DrawableIds.actionIconStart), contentDescription = null)
        Icon(painter= painterResource(id = DrawableIds.actionIconCenter), contentDescription = null)
        Icon(painter= painterResource(id = DrawableIds.actionIconEnd), contentDescription = null)
    }


}
