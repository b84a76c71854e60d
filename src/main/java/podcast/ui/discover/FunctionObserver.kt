/*
 * Adapts a lambda to a LiveData Observer and bases equality and hashing on the wrapped function,
 * so two wrappers around the same lambda compare equal.
 */
package podcast.ui.discover

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class FunctionObserver(
    private val function: (Any?) -> Unit
) : Observer<Any?>, FunctionAdapter {
    override fun equals(other: Any?): Boolean {
        return other is Observer<*>
                && other is FunctionAdapter
                && getFunctionDelegate() == other.getFunctionDelegate()
    }

    override fun getFunctionDelegate(): Function<*> {
        return function
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }

    /**
     * Passes each emitted value straight to the lambda.
     */
    override fun onChanged(t: Any?) {
        function.invoke(t)
    }
}
