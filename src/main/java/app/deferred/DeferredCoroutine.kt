package app.deferred

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.JobSupport

/**
 * The suppressions allow this class to use JobSupport's internal members.
 */
@Suppress("DEPRECATION_ERROR", "INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")
internal class DeferredCoroutine<T>(
    parent: Job?
) : JobSupport(true), CompletableDeferred<T> {

    init {
        // attach parent job
        initParentJob(parent)
    }

    override fun getCompleted(): T = getCompletedInternal() as T

    // Cancelling completes the job right away
    override val onCancelComplete: Boolean get() = true

    override suspend fun await(): T = awaitInternal() as T

    override fun complete(value: T): Boolean {
        // Returns false once the job is completing or completed, so only the first result is kept.
        return makeCompleting(value)
    }
}
