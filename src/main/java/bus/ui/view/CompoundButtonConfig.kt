package bus.ui.view

import androidx.compose.ui.unit.Dp

/**
 * The private constructor keeps instances from being created outside this class.
 */
data class CompoundButtonConfig private constructor(
    val horizontalPadding: Dp
)
