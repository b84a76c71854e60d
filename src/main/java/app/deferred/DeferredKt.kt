package app.deferred

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

/**
 * Creates a completable deferred value that is not completed yet.
 */
fun <T> createDeferred(parent: Job? = null): CompletableDeferred<T> =
    DeferredCoroutine<T>(parent)
