package app.network.result

import Ja.p_2
import Ja.q_2
import ic.b_2
import ic.d_2
import ic.j_2
import ic.z_2
import java.io.IOException
import okhttp3.Request

/**
 * execute and w0 never rethrow. Every outcome, success or failure, is wrapped through p_2.a and
 * z_2.h.
 */
internal abstract class DelegatingCall<T>(
    protected val delegate: b_2<T>
) : b_2<p_2<T>> {

    /**
     * When response.f() is false, parseResponse may throw. Any exception is replaced by a failure
     * built from the response itself.
     */
    private fun <R> handleResponse(response: z_2<R>): Any? {
        val result = if (response.f()) {
            parseResponseSafely(response)
        } else {
            try {
                parseResponse(response)
            } catch (e: Exception) {
                p_2.b(q_2.a(j_2(response)))
            }
        }
        // The listener hears about every failure result, with response.b() as the code.
        p_2.e(result)?.let { notifyFailure(request(), response.b(), it) }
        return result
    }

    @Throws(IOException::class)
    abstract fun <R> parseResponse(response: z_2<R>): Any?

    abstract fun <R> parseResponseSafely(response: z_2<R>): Any?

    abstract fun notifyFailure(request: Request, code: Int?, exception: Throwable)

    override fun isCanceled(): Boolean = delegate.isCanceled()

    override fun request(): Request = delegate.request()

    override fun cancel() = delegate.cancel()

    override fun execute(): z_2<p_2<T>> {
        val result = try {
            handleResponse(delegate.execute())
        } catch (exception: Exception) {
            notifyFailure(request(), null, exception)
            p_2.b(q_2.a(exception))
        }
        return z_2.h(p_2.a(result))
    }

    override fun w0(callback: d_2<p_2<T>>) {
        return delegate.w0(object : d_2<T> {
            override fun a(call: b_2<T>, response: z_2<T>) {
                val result = handleResponse(response)

                callback.a(this@DelegatingCall,
                    z_2.h(p_2.a(result))
                )
            }

            // Delegate failures reach the caller through callback.a, not callback.b.
            override fun b(call: b_2<T>, t: Throwable) {
                notifyFailure(request(), null, t)
                callback.a(this@DelegatingCall,
                    z_2.h(p_2.a(p_2.b(q_2.a(t))))
                )
            }
        })
    }
}
