/*
 * Turns Retrofit methods declared as Call<Result<X>> into calls whose failures arrive as a Kotlin
 * Result instead of an exception. The inner factory checks the declared return type, picks the
 * body type and whether the whole Response is wanted, and builds the adapter. adapt then wraps
 * each Call in a ResultCall, which supplies the parsing and failure hooks that DelegatingCall runs
 * for each response: an optional ResultHandler can replace the default result, and an optional
 * ErrorListener hears each failure.
 */
package app.network.result

import retrofit2.Retrofit
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import okhttp3.Request

/**
 * Wraps a Call of responseType in a ResultCall. responseType is X when the declared return type is
 * Call<Result<X>>.
 */
internal class ResultCallAdapterFactory(
    private val responseType: Type,
    private val errorListener: ErrorListener? = null,
    private val resultHandler: ResultHandler? = null,
    private val wholeResponse: Boolean = false
) : CallAdapter<Type, Call<Result<Type>>> {

    override fun responseType(): Type = responseType

    /**
     * Each adapted call gets the listener, handler and wholeResponse flag chosen in get.
     */
    override fun adapt(call: Call<Type>): Call<Result<Type>> {
        return ResultCall(call, errorListener, resultHandler, wholeResponse)
    }

    internal class ResultCallAdapterFactoryImpl(
        private val errorListener: ErrorListener? = null,
        private val resultHandler: ResultHandler? = null
    ) : CallAdapter.Factory() {
        /**
         * Returning null lets Retrofit ask the next registered factory, so plain Call<X> and other
         * return types are left to those factories.
         */
        override fun get(
            returnType: Type,
            annotations: Array<Annotation>,
            retrofit: Retrofit
        ): ResultCallAdapterFactory? {
            // Check return type
            if (getRawType(returnType) != Call::class.java) {
                // Only return types whose raw type is Call are accepted. Any other type yields
                // null.
                return null
            }
            val observableType = getParameterUpperBound(0, returnType as ParameterizedType)
            // Check inner type
            if (getRawType(observableType) != Result::class.java) {
                return null
            }
            // This is the first type argument of the inner Result. For example, Call<Result<X>> gives X.
            val resultType = getParameterUpperBound(0, observableType as ParameterizedType)
            // Result<Response<X>> hands back the whole Response, its body read as X.
            if (getRawType(resultType) == Response::class.java) {
                // Example: Call<Result<Response<User>>> gives bodyType User, so the converter
                // reads the body as User and the success value is the Response itself.
                val bodyType = getParameterUpperBound(0, resultType as ParameterizedType)
                return ResultCallAdapterFactory(bodyType, errorListener, resultHandler, wholeResponse = true)
            }
            return ResultCallAdapterFactory(resultType, errorListener, resultHandler)
        }
    }

    class ResultCall<T>(
        call: Call<T>,
        private val errorListener: ErrorListener? = null,
        private val resultHandler: ResultHandler? = null,
        private val wholeResponse: Boolean = false
    ) : DelegatingCall<T>(call) {

        @Throws(IOException::class)
        override fun <R> parseResponse(response: Response<R>): Any? {
            // Runs only for non-successful responses. A non-null handler result wins, and an
            // exception thrown here is turned into an HttpException failure by the caller.
            resultHandler?.resultOrThrow(response)?.let { return it }
            return failureResult(response)
        }

        override fun <R> parseResponseSafely(response: Response<R>): Any? {
            // A null from the handler falls back to the default success value.
            resultHandler?.resultOf(response)?.let { return it }
            return if (wholeResponse) Result.success(response) else successResult(response)
        }

        private fun <R> failureResult(response: Response<R>): Any? =
            Result.failure<T>(HttpException(response))

        /**
         * An empty body, such as a 204 reply, gives Result.success(null) rather than a failure.
         */
        private fun <R> successResult(response: Response<R>): Any? =
            response.body()?.let { Result.success(it) }
                ?: Result.success(null)

        override fun notifyFailure(request: Request, code: Int?, exception: Throwable) {
            errorListener?.onError(request, code, exception)
        }

        /**
         * A Retrofit call can run only once, so the copy wraps a clone of the underlying call and
         * keeps the same listener, handler and flag.
         */
        override fun clone() = ResultCall(delegate.clone(), errorListener, resultHandler, wholeResponse)
    }

    interface ErrorListener {
        /**
         * code is null when no HTTP response came back, for example when the transport throws an
         * IOException.
         */
        fun onError(request: Request, code: Int?, throwable: Throwable)
    }

    interface ResultHandler {

        fun <T> resultOf(response: Response<T>): Result<T>?

        @Throws(IOException::class)
        fun <T> resultOrThrow(response: Response<T>): Result<T>?
    }
}
