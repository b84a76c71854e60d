/*
 * Holds the shared 10dp padding value for Compose layouts.
 */
package bus.ui.view

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object Spacing {
    val padding: Dp = 10.dp
}
