package app.network.result

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException
import okhttp3.Request
import okio.Timeout

/**
 * execute and enqueue never rethrow. Every outcome, success or failure, is wrapped in a Result.
 */
internal abstract class DelegatingCall<T>(
    protected val delegate: Call<T>
) : Call<Result<T>> {

    /**
     * When response.isSuccessful() is false, parseResponse may throw. Any exception is replaced by a failure
     * built from the response itself.
     */
    private fun <R> handleResponse(response: Response<R>): Any? {
        val result = if (response.isSuccessful()) {
            parseResponseSafely(response)
        } else {
            try {
                parseResponse(response)
            } catch (e: Exception) {
                Result.failure<T>(HttpException(response))
            }
        }
        // The listener hears about every failure result, with response.code() as the code.
        (result as Result<*>).exceptionOrNull()?.let { notifyFailure(request(), response.code(), it) }
        return result
    }

    @Throws(IOException::class)
    abstract fun <R> parseResponse(response: Response<R>): Any?

    abstract fun <R> parseResponseSafely(response: Response<R>): Any?

    abstract fun notifyFailure(request: Request, code: Int?, exception: Throwable)

    override fun isCanceled(): Boolean = delegate.isCanceled()

    override fun request(): Request = delegate.request()

    override fun cancel() = delegate.cancel()

    override fun isExecuted(): Boolean = delegate.isExecuted()

    override fun timeout(): Timeout = delegate.timeout()

    override fun execute(): Response<Result<T>> {
        val result = try {
            handleResponse(delegate.execute())
        } catch (exception: Exception) {
            notifyFailure(request(), null, exception)
            Result.failure<T>(exception)
        }
        return Response.success(result as Result<T>)
    }

    /**
     * A suspend caller takes a Result that comes before it suspends as unboxed and a later one as boxed:
     * the answer waits until the caller has left Retrofit's await, so that it always resumes the caller.
     */
    private fun awaitSuspended(caller: Thread) {
        while (caller != Thread.currentThread() &&
            caller.stackTrace.any { it.className == "retrofit2.KotlinExtensions" }) Thread.sleep(1)
    }

    override fun enqueue(callback: Callback<Result<T>>) {
        val caller = Thread.currentThread()
        return delegate.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                awaitSuspended(caller)
                val result = handleResponse(response)

                callback.onResponse(this@DelegatingCall,
                    Response.success(result as Result<T>)
                )
            }

            // Delegate failures reach the caller through callback.a, not callback.b.
            override fun onFailure(call: Call<T>, t: Throwable) {
                awaitSuspended(caller)
                notifyFailure(request(), null, t)
                callback.onResponse(this@DelegatingCall,
                    Response.success(Result.failure<T>(t))
                )
            }
        })
    }
}
