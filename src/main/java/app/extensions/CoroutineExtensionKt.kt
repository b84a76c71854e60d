package app.extensions

import com.yahoo.mobile.client.share.logging.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineDispatcher

/**
 * Logs uncaught coroutine exceptions at info level under tag. Nothing is rethrown, so the failure
 * ends here.
 */
private class CaughtExceptionHandler(private val tag: String) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.error(tag, "[Caught Coroutine exception]: ${Log.getStackTraceText(exception)}")
    }
}

/**
 * Exception handler that invokes a callback
 */
private class CallbackExceptionHandler(
    private val callback: (Throwable) -> Unit
): AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // When a callback is given, it replaces the logging handler, so the exception is not
        // logged as well.
        callback.invoke(exception)
    }
}

/**
 * Creates an exception handler that logs any caught exception under [tag].
 */
private fun createExceptionHandler(tag: String = "ExceptionHandler") : CoroutineExceptionHandler {
    return CaughtExceptionHandler(tag)
}

/**
 * Start a coroutine and catch any exceptions thrown.
 * Optional callback to handle exceptions; without it the exception is logged.
 */
fun CoroutineScope.launchSafely(
    onException: ((Throwable) -> Unit)? = null,
    executable: suspend CoroutineScope.() -> Unit
) =
    launch(onException?.let { CallbackExceptionHandler(it) } ?: createExceptionHandler()) {
        // The handler is used only when no parent job takes the failure, as under a SupervisorJob
        // scope. Otherwise the exception propagates to the scope's job.
        executable()
    }

/**
 * Adds a handler that logs caught exceptions
 */
fun CoroutineDispatcher.withExceptionHandler(): CoroutineContext =
    this + createExceptionHandler()
