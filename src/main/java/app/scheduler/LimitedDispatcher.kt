/*
 * Coroutine dispatcher that sends every block to DefaultTaskDispatcher under the non-blocking task
 * context. Plain dispatches pass tailDispatch false and yields pass true.
 */
package app.scheduler

import app.deferred.CoroutineContextHolder
import app.parallelism.check
import kotlin.coroutines.CoroutineContext

/**
 * 限制调度器
 */
internal object LimitedDispatcher : CoroutineContextHolder() {

    /**
     * 调度
     */
    override fun dispatch(
        context: CoroutineContext,
        block: Runnable
    ) {
        DefaultTaskDispatcher.dispatchTask(block, SchedulerDefaults.NON_BLOCKING_TASK_CONTEXT, tailDispatch = false)
    }

    override fun dispatchYield(
        context: CoroutineContext,
        block: Runnable
    ) {
        DefaultTaskDispatcher.dispatchTask(block, SchedulerDefaults.NON_BLOCKING_TASK_CONTEXT, tailDispatch = true)
    }

    override fun limitedParallelism(parallelism: Int): CoroutineContextHolder {
        parallelism.check()
        // A request for at least MAX_POOL_SIZE threads gets this dispatcher unchanged. Smaller
        // counts get the limited view built by the superclass.
        return if (parallelism >= SchedulerDefaults.MAX_POOL_SIZE) this else super.limitedParallelism(parallelism)
    }
}
