package app.network.result

import Ja.p_2
import Ja.q_2
import ic.A_2
import ic.b_2
import ic.c_2
import ic.j_2
import ic.z_2
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import okhttp3.Request

/**
 * Wraps a b_2 of responseType in a ResultCall. responseType is X when the declared return type is
 * b_2<p_2<X>>.
 */
internal class ResultCallAdapterFactory(
    private val responseType: Type,
    private val errorListener: ErrorListener? = null,
    private val resultHandler: ResultHandler? = null
) : c_2<Type, b_2<p_2<Type>>> {

    override fun b(): Type = responseType

    override fun a(call: b_2<Type>): b_2<p_2<Type>> {
        return ResultCall(call, errorListener, resultHandler)
    }

    internal class ResultCallAdapterFactoryImpl(
        private val errorListener: ErrorListener? = null,
        private val resultHandler: ResultHandler? = null
    ) : c_2.a_2() {
        override fun a(
            returnType: Type,
            annotations: Array<Annotation>,
            retrofit: A_2
        ): ResultCallAdapterFactory? {
            // Check return type
            if (c(returnType) != b_2::class.java) {
                // Only return types whose raw type is b_2 are accepted. Any other type yields
                // null.
                return null
            }
            val observableType = b(0, returnType as ParameterizedType)
            // Check inner type
            if (c(observableType) != p_2::class.java) {
                return null
            }
            // This is the first type argument of the inner p_2. For example, b_2<p_2<X>> gives X.
            val resultType = b(0, observableType as ParameterizedType)
            return ResultCallAdapterFactory(resultType, errorListener, resultHandler)
        }
    }

    class ResultCall<T>(
        call: b_2<T>,
        private val errorListener: ErrorListener? = null,
        private val resultHandler: ResultHandler? = null
    ) : DelegatingCall<T>(call) {

        @Throws(IOException::class)
        override fun <R> parseResponse(response: z_2<R>): Any? {
            // A non-null value from resultHandler takes precedence. Only a null handler or null
            // result falls back to failureResult.
            resultHandler?.resultOrThrow(response)?.let { return it.j() }
            return failureResult(response)
        }

        override fun <R> parseResponseSafely(response: z_2<R>): Any? {
            resultHandler?.resultOf(response)?.let { return it.j() }
            return successResult(response)
        }

        private fun <R> failureResult(response: z_2<R>): Any? =
            p_2.b(q_2.a(j_2(response)))

        private fun <R> successResult(response: z_2<R>): Any? =
            response.a()?.let { p_2.b(it) }
                ?: p_2.b(z_2.h(null))

        override fun notifyFailure(request: Request, code: Int?, exception: Throwable) {
            errorListener?.onError(request, code, exception)
        }

        override fun clone() = ResultCall(delegate.clone())
    }

    interface ErrorListener {
        /**
         * code is null when the failure did not come from a parsed response, i.e. a thrown
         * exception or the failure callback.
         */
        fun onError(request: Request, code: Int?, throwable: Throwable)
    }

    interface ResultHandler {

        fun <T> resultOf(response: z_2<T>): p_2<T>?

        @Throws(IOException::class)
        fun <T> resultOrThrow(response: z_2<T>): p_2<T>?
    }
}
