/*
 * Same two-argument adapter, but it writes into a MutableState<Int>; the string argument is
 * ignored.
 */
package app.railway.ui

import androidx.compose.runtime.MutableState

private class StateIntSetter(
    private val state: MutableState<Int>,
) : (Int, String) -> Unit {

    override fun invoke(value: Int, unused: String) = writeValue(value)

    private fun writeValue(value: Int) {
        state.value = value
    }
}
