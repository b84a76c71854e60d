/*
 * Bundles a button's type, size and enabled flag; the defaults give an enabled, compact primary
 * button with no loading state.
 */
package com.quatador.mobile.client.android.abu.bus.ui.view

data class ButtonSpec(
    val buttonType: ButtonType = ButtonType.Primary(),
    val size: ButtonSize = ButtonSize.CompactSize,
    val enabled: Boolean = true
)
