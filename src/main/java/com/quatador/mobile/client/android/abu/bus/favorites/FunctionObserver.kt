/*
 * Adapts a OneArgFunction into a lifecycle Observer. Each change is passed to the function.
 * Because equals and hashCode both use the function, two wrappers around the same function compare
 * equal and hash alike.
 */
package com.quatador.mobile.client.android.abu.bus.favorites

import androidx.lifecycle.Observer
import app.functions.OneArgFunction
import kotlin.jvm.internal.FunctionAdapter

// Observer that delegates to a function; equality follows the wrapped function.
internal class FunctionObserver(private val function: OneArgFunction<Any?, Unit>) : Observer<Any?>, FunctionAdapter {
    override fun onChanged(value: Any?) {
        function.invoke(value)
    }

    override fun equals(other: Any?): Boolean {
        // Also true for any other Observer that implements FunctionAdapter and has an equal
        // delegate, even if it is not this class.
        return other is Observer<*> && other is FunctionAdapter && getFunctionDelegate() == other.getFunctionDelegate()
    }

    override fun hashCode() = getFunctionDelegate().hashCode()
    override fun getFunctionDelegate(): Function<*> = function
}
