/*
 * Sets the captured Compose state flag to true when called.
 */
package com.quatador.mobile.client.android.abu.bus.bike

import androidx.compose.runtime.MutableState

class SetTrueAction(private val flag: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        flag.value = true
    }
}
