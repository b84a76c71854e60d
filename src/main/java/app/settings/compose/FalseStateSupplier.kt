/*
 * Supplies a new Compose mutable state set to false on each call, as a reusable zero-argument
 * function object, so callers never share one state.
 */
package app.settings.compose

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import app.functions.ZeroArgFunction

object FalseStateSupplier : ZeroArgFunction<MutableState<Boolean>> {
    // mutableStateOf를 호출하고 결과값을 반환합니다.
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(false)
    }
}
