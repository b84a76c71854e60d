/*
 * Models whether the search keyboard is shown and whether it is the bus or the device keyboard,
 * returning new states rather than changing the current one.
 */
package com.quatador.mobile.client.android.abu.bus.search

sealed class KeyboardState(open val display: Boolean) {

    /**
     * Example: BusKeyboard(true) becomes DeviceKeyboard(true), while BusKeyboard(false) is
     * returned unchanged.
     */
    fun switchKeyboardType(): KeyboardState {
        return if (this.display.not()) this else when (this) {
            is BusKeyboard -> DeviceKeyboard(this.display)
            is DeviceKeyboard -> BusKeyboard(this.display)
        }
    }

    /**
     * Calling hide or show on a state already in that visibility returns the same instance.
     */
    fun hide(): KeyboardState {
        return if (this.display) toggleDisplay() else this
    }

    fun show(): KeyboardState {
        return if (this.display.not()) toggleDisplay() else this
    }

    private fun toggleDisplay(): KeyboardState {
        return when (this) {
            is BusKeyboard -> BusKeyboard(this.display.not())
            is DeviceKeyboard -> DeviceKeyboard(this.display.not())
        }
    }

    data class BusKeyboard(override val display: Boolean) : KeyboardState(display)
    data class DeviceKeyboard(override val display: Boolean) : KeyboardState(display)
}
