/*
 * Two fixed button size presets, each carrying a height, horizontal padding, corner radius,
 * spacing and a font weight that defaults to SemiBold.
 */
package com.quatador.mobile.client.android.abu.bus.ui.view

import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

sealed class ButtonSize(
    val height: Dp,
    val horizontalPadding: Dp,
    val cornerRadius: Dp,
    val spacing: Dp,
    val fontWeight: FontWeight = FontWeight.SemiBold
) {
    object RegularSize : ButtonSize(
        height = 44.dp,
        horizontalPadding = 18.dp,
        cornerRadius = 24.dp,
        spacing = 32.dp
    )

    /**
     * Compared with RegularSize, this preset is 8 dp shorter, has 2 dp less horizontal padding and
     * 8 dp less spacing, and keeps the same 24 dp corner radius.
     */
    object CompactSize : ButtonSize(
        height = 36.dp,
        horizontalPadding = 16.dp,
        cornerRadius = 24.dp,
        spacing = 24.dp
    )
}
