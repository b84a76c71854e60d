/*
 * Wraps a function as a LiveData Observer whose equality follows that function, so wrappers around
 * equal functions count as one observer.
 */
package com.quatador.mobile.client.android.transit.bus.bike

import androidx.lifecycle.Observer

class FunctionObserver<T>(private val function: (T) -> Unit) : Observer<T> {
    override fun onChanged(obj: T) {
        function(obj)
    }

    override fun equals(other: Any?): Boolean {
        return other is FunctionObserver<*> && other.function == function
    }

    override fun hashCode(): Int {
        return function.hashCode()
    }
}
