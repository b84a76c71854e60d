/*
 * Builds and starts coroutines from a plain function that takes a receiver and a continuation.
 * createCoroutine returns an unstarted continuation. A compiled suspend lambda creates that
 * continuation itself; any other block gets a two-step state machine around it. startCoroutine
 * calls the block at once with a wrapped completion and returns whatever it returns. In both paths
 * the wrapper's base class depends on whether the completion's context is empty, and intercepted
 * lets callers dispatch through the context's interceptor when the continuation supports it.
 */
package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

/**
 * Coroutine utils
 */
internal object CoroutineUtils {
    /**
     * Wrap a [Function2] to coroutine
     */
    fun <R, T> createCoroutine(
        block: (R, Continuation<T>) -> Any?,
        receiver: R,
        completion: Continuation<T>,
    ): Continuation<Unit> {
        // The completion passes through the debug probe before anything wraps it.
        return probeCoroutineCreated(completion).let { completion ->
            if (block is BaseContinuationImpl) {
                block.create(receiver, completion)
            } else {
                completion.context.let { context ->
                    if (context === EmptyCoroutineContext)
                        // The restricted base class accepts only an empty context, so any other
                        // context takes the context-carrying variant.
                        CreateCoroutineImpl(completion, block, receiver)
                    else
                        CreateCoroutineContextImpl(completion, context, block, receiver)
                }
            }
        }
    }

    /**
     * Invoke a [Function2] with a wrapped completion and return its result
     */
    fun <R, T> startCoroutine(block: (R, Continuation<T>) -> Any?, receiver: R, completion: Continuation<T>): Any? {
        // The block runs on the caller's thread. Its return, either a value or the library's
        // suspension marker, is passed back unchanged.
        return block(receiver, probeCoroutineCreated(completion).wrapContinuation())
    }

    /**
     * Continuation intercepted
     */
    fun <T> intercepted(continuation: Continuation<T>): Continuation<T> = (continuation as? ContinuationImpl)?.intercepted() ?: continuation

    private class CreateCoroutineImpl<R, T>(
        completion: Continuation<T>,
        private val block: (R, Continuation<T>) -> Any?,
        private val receiver: R,
    ) : RestrictedContinuationImpl(
        completion as Continuation<Any?>,
    ) {
        private var label = 0

        /**
         * The first resume runs label 0, which rethrows a failed start result and otherwise calls
         * the block. If the block suspended, its later result resumes label 1 and is unwrapped for
         * the completion. Any further resume is an error.
         */
        override fun invokeSuspend(result: Result<Any?>): Any? {
            return when (label) {
                0 -> {
                    label = 1
                    result.getOrThrow()
                    this.block(this.receiver, this as Continuation<T>)
                }
                1 -> {
                    label = 2
                    result.getOrThrow()
                }
                else -> error("This coroutine had already completed")
            }
        }
    }

    private class CreateCoroutineContextImpl<R, T>(
        completion: Continuation<T>,
        context: CoroutineContext,
        private val block: (R, Continuation<T>) -> Any?,
        private val receiver: R,
    ) : ContinuationImpl(
        completion as Continuation<Any?>,
        context,
    ) {
        private var label = 0

        /**
         * This is the same two-step machine, but it keeps the completion's context so interception
         * can work.
         */
        override fun invokeSuspend(result: Result<Any?>): Any? {
            return when (label) {
                0 -> {
                    label = 1
                    result.getOrThrow()
                    this.block(this.receiver, this as Continuation<T>)
                }
                1 -> {
                    label = 2
                    result.getOrThrow()
                }
                else -> error("This coroutine had already completed")
            }
        }
    }

    /**
     * The wrapper frame only forwards a later result to the completion, and again picks its base
     * class by whether the context is empty.
     */
    private fun <T> Continuation<T>.wrapContinuation(): Continuation<T> {
        return this.context.let { context ->
            if (context === EmptyCoroutineContext)
                DirectContinuation(this as Continuation<Any?>)
            else
                DirectContextContinuation(this as Continuation<Any?>, context)
        } as Continuation<T>
    }

    private class DirectContinuation(
        completion: Continuation<Any?>,
    ) : RestrictedContinuationImpl(completion) {
        override fun invokeSuspend(result: Result<Any?>): Any? {
            return result.getOrThrow()
        }
    }

    private class DirectContextContinuation(
        completion: Continuation<Any?>,
        context: CoroutineContext,
    ) : ContinuationImpl(completion, context) {
        override fun invokeSuspend(result: Result<Any?>): Any? {
            return result.getOrThrow()
        }
    }
}
