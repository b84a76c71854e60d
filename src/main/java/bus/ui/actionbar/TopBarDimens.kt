/*
 * Holds the fixed top bar height, returned by a getter as 60 dp.
 */
package bus.ui.actionbar

import androidx.compose.ui.unit.dp

object TopBarDimens {

    val topBarHeight
        get() =
            60.dp

}
