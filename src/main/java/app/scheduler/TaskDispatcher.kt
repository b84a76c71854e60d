/*
 * Coroutine dispatcher backed by a WorkerPool that is created from the constructor settings when
 * the dispatcher is constructed. Every dispatch path forwards to that pool, and close() closes it.
 */
package app.scheduler

import app.deferred.ExecutorDispatcher
import kotlin.coroutines.CoroutineContext

/**
 * 任务分发器
 */
open class TaskDispatcher(
    private val corePoolSize: Int = SchedulerDefaults.CORE_POOL_SIZE,
    private val maxPoolSize: Int = SchedulerDefaults.MAX_POOL_SIZE,
    private val idleWorkerKeepAliveNs: Long = SchedulerDefaults.IDLE_WORKER_KEEP_ALIVE_NS,
    private val schedulerName: String = "CoroutineScheduler"
) : ExecutorDispatcher() {

    // 执行器
    private var workerPool = createPool()

    /**
     * 创建工作池
     */
    private fun createPool(): WorkerPool {
        return WorkerPool(corePoolSize, maxPoolSize, idleWorkerKeepAliveNs, schedulerName)
    }

    /**
     * Unlike dispatch, this lets callers pick the task context and the tail flag, as
     * LimitedDispatcher does.
     */
    fun dispatchTask(block: Runnable, taskContext: TaskContext, tailDispatch: Boolean) {
        workerPool.dispatch(block, taskContext, tailDispatch)
    }

    override fun close() {
        workerPool.close()
    }

    /**
     * 调度
     */
    override fun dispatch(
        context: CoroutineContext,
        block: Runnable
    ) {
        // Forwards the block with the pool's defaults for task context and tail flag.
        workerPool.dispatch(block)
    }

    override fun dispatchYield(
        context: CoroutineContext,
        block: Runnable
    ) {
        // Yields request tail dispatch, so the pool is told the block was yielded.
        workerPool.dispatch(block = block, tailDispatch = true)
    }
}
