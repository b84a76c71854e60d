/*
 * Returns this package's suspended constant typed as Any, for use as a marker.
 */
package app.coroutines

internal object CoroutineSuspended {
    fun suspended(): Any = CoroutineState.COROUTINE_SUSPENDED
}
