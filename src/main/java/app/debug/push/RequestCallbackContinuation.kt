/*
 * Adapts a Shadowfax request callback to a suspended coroutine. An error resumes it with
 * Result.Fail holding the code and message, and success resumes it with Result.Success(Unit), so
 * neither path throws into the caller.
 */
package app.debug.push

import com.quatador.mobile.shadowfax.IRequestCallback
import kotlin.coroutines.Continuation

class RequestCallbackContinuation(private val continuation: Continuation<Result<Unit>>) : IRequestCallback {
    override fun onError(@IRequestCallback.RequestErrorCode errorCode: Int, errorMsg: String) {
        continuation.resumeWith(kotlin.Result.success(Result.Fail(errorCode, errorMsg)))
    }

    override fun onSuccess() {
        continuation.resumeWith(kotlin.Result.success(Result.Success(Unit)))
    }
}
