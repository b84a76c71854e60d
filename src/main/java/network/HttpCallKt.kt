/*
 * Turns OkHttp's callback API into a suspending call that returns the response body as a string.
 * awaitBody registers a cancel handler first and then enqueues the call, and the callback resumes
 * the coroutine with the body, an HttpException or an IOException.
 */
package network

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

fun Call.attachCancellation(continuation: CancellableContinuation<*>) {
    continuation.installCancelHandler(this)
}

suspend fun Call.awaitBody(): String =
    suspendCancellableCoroutine { continuation ->
        attachCancellation(continuation)
        enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Cancelling the coroutine cancels the call, which then fails here, and the
                // coroutine is already cancelled, so it is not resumed a second time.
                if (continuation.isCancelled) return
                continuation.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.body
                try {
                    if (response.isSuccessful && body != null) {
                        // string() reads the whole body and closes it, and an IOException thrown
                        // while reading is caught below.
                        continuation.resume(body.string())
                    } else {
                        continuation.resumeWithException(
                            HttpException(response.code, body?.string())
                        )
                    }
                } catch (e: IOException) {
                    continuation.resumeWithException(e)
                }
            }
        })
    }

private fun CancellableContinuation<*>.installCancelHandler(call: Call) {
    // Swallows anything call.cancel throws, so the cancellation handler itself never throws.
    invokeOnCancellation {
        try {
            call.cancel()
        } catch (_: Throwable) {
            // ignore cancellation errors
        }
    }
}
