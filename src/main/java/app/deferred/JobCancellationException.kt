/*
 * A cancellation exception that carries the cancelled job and compares equal by message, job and
 * cause. A non-null cause is attached through initCause because the superclass constructor takes
 * only a message.
 */
package app.deferred

import kotlinx.coroutines.Job
import java.util.concurrent.CancellationException

/**
 * Indicates that job was cancelled.
 */
class JobCancellationException(
    message: String,
    cause: Throwable?,
    @JvmField @Transient val job: Job
) : CancellationException(message) {
    init {
        if (cause != null)
            initCause(cause)
    }

    override fun equals(other: Any?): Boolean =
        other === this ||
                other is JobCancellationException && other.message == message && other.job == job && other.cause == cause

    override fun hashCode(): Int =
        ((message!!.hashCode() * 31) + job.hashCode()) * 31 + (cause?.hashCode() ?: 0)

    override fun toString(): String =
        super.toString() + "; job=" + job

    /**
     * The stack trace is left empty, so building one of these costs no stack walk.
     */
    override fun fillInStackTrace(): Throwable {
        stackTrace = arrayOf()
        return this
    }
}
