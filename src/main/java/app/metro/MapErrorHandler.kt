/*
 * Coroutine exception handler that discards every exception it receives.
 */
package app.metro

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Registered under the given key as the context's exception handler; failures are neither logged
 * nor rethrown.
 */
class MapErrorHandler(
    key: CoroutineExceptionHandler.Key
): AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    // Errors while loading the map are ignored
    override fun handleException(context: CoroutineContext, exception: Throwable){
    }
}
