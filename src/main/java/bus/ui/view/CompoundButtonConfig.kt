/*
 * Holds the horizontal padding used to lay out a compound button.
 */
package bus.ui.view

import androidx.compose.ui.unit.Dp

data class CompoundButtonConfig(
    val horizontalPadding: Dp
)
