package concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The process-wide thread pool that the analytics SDK hands its background work to.
 */
object ThreadPoolExecutorSingleton {
    private val instance: ExecutorService = Executors.newCachedThreadPool()

    @JvmStatic
    fun getInstance(): ExecutorService = instance
}
