package app.deferred

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.InternalForInheritanceCoroutinesApi
import kotlinx.coroutines.Job

/**
 * Hands every member to the library's CompletableDeferred, which attaches to the parent job,
 * completes right away when cancelled and keeps only the first result.
 */
@OptIn(InternalForInheritanceCoroutinesApi::class)
internal class DeferredCoroutine<T>(
    parent: Job?
) : CompletableDeferred<T> by CompletableDeferred(parent)
