/*
 * Pairs a text size with the line height used alongside it.
 */
package app.bus.theme

import androidx.compose.ui.unit.TextUnit

data class FontSize(
    val fontSize: TextUnit,
    val lineHeight: TextUnit
)
