package app.bus.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Forwards settled pages to [listener], swallowing one emission while [skipNext] is set. */
internal class PageSettledCollector(private val listener: ((Int) -> Unit)?, private val skipNext: MutableState<Boolean>): FlowCollector<Int> {

    override suspend fun emit(value: Int) = onPageSettled(value)

    private fun onPageSettled(i: Int) {
        // The flag is cleared on the first emission, so exactly one value is swallowed, even when
        // listener is null.
        if (!skipNext.value) listener?.invoke(i) else skipNext.value = false
    }
}
