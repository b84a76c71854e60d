package privacy

import androidx.annotation.VisibleForTesting
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

class PrivacyThreadPool {
    /**
     * The core size is the CPU count plus one, e.g. 8 CPUs give 9 threads. Tasks beyond that wait
     * in the pool's queue.
     */
    private val executor: ExecutorService = run {
        val tFactory = ThreadFactory { runnable: Runnable -> newThread(runnable) }

        /*
       For instances of this object, corePoolSize is set to one extra than number of available
       CPUs and maximumPoolSize(or maxThreads) is set Integer.MAX_VALUE.

       corePoolSize: minimum threads which remain idle
       maximumPoolSize: maximum threads that can be created after workQueue is full
        */ Executors.newScheduledThreadPool(
            Runtime.getRuntime().availableProcessors() + 1,
            tFactory
        )
    }
    companion object {
        /**
         * Thread names are numbered from 0 in creation order.
         */
        private var threadCounter = 0
        @Synchronized
        private fun newThread(r: Runnable): Thread? {
            return Thread(r, "PrivacyThreadPoolUtil-" + threadCounter++)
        }

        @Volatile
        private var instance: PrivacyThreadPool? = null
        private fun getExecutor(pool: PrivacyThreadPool): ExecutorService {
            return pool.executor
        }

        /**
         * Any exception from submitting, such as a rejection, goes to logException and the
         * runnable does not run.
         */
        fun execute2(runnable: Runnable) {
            try {
                getExecutor(getInstance()).execute(runnable)
            } catch (e: Exception) {
                PrivacyUtils.logException(e)
            }
        }

        @VisibleForTesting
        fun getInstance(): PrivacyThreadPool {
            var result =
                instance

            if (result != null) {
                return result
            }

            synchronized(this) {
                result =
                    instance

                if (result != null) {
                    return result!!
                }
                instance = PrivacyThreadPool()

                return instance as PrivacyThreadPool
            }
        }
    }
}
