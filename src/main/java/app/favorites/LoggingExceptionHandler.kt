/*
 * A coroutine exception handler that logs uncaught exceptions at info level under the sort view
 * model's tag; handleException does not rethrow them.
 */
package app.favorites

import com.yahoo.mobile.client.share.logging.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class LoggingExceptionHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.info(FavoriteRouteSortViewModel.TAG, exception)
    }
}
