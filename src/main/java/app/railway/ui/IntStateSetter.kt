/*
 * Adapts a MutableIntState to a two-argument callback; the string argument is ignored and only the
 * integer is stored.
 */
package app.railway.ui

import androidx.compose.runtime.MutableIntState

private class IntStateSetter(
    private val state: MutableIntState,
) : (Int, String) -> Unit {

    override fun invoke(value: Int, unused: String) = writeValue(value)

    private fun writeValue(value: Int) {
        state.intValue = value
    }
}
