package app.bus.theme

import androidx.compose.ui.unit.TextUnit

/**
 * The constructor is private, so instances can only be built inside this class.
 */
data class FontSize private constructor(
    val size: TextUnit,
    val lineHeight: TextUnit
)
