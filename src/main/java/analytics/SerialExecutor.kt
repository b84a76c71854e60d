package analytics

import java.util.concurrent.Executor

/**
 * Executes task serially on an underlying [Executor].
 * A second task will not be started until the first is complete (if on a separate thread).
 *
 * @param delegate The Executor to execute tasks in.
 */
class SerialExecutor(private val delegate: Executor) : Executor {
    /**
     * Guarded by the instance lock through the synchronized methods. currentTask is non-null while
     * a task is running.
     */
    private val taskQueue = ArrayDeque<Runnable>()
    private var currentTask: Runnable? = null

    /**
     * Continue to the next item in the taskQueue and hand it off to the delegate [Executor]
     */
    @Synchronized private fun runNext() {
        currentTask = taskQueue.removeFirstOrNull()
        currentTask?.let { delegate.execute(it) }
    }

    /**
     * Take the incoming runnable and wrap it so that running the wrapped is instead starting
     * the runnable and stopping the serial executor to start the next runnable when done.
     *
     * @param task the incoming runnable
     */
    @Synchronized override fun execute(task: Runnable) {
        // Each task is wrapped so that finishing it, even by throwing, hands the next queued task
        // to the delegate.
        taskQueue.add(object : Runnable {
            override fun run() {
                try {
                    task.run()
                } finally {
                    this@SerialExecutor.runNext()
                }
            }
        })

        // currentTask is null only when nothing is running, so this starts the chain. Otherwise
        // the running task's wrapper picks this one up.
        if (currentTask == null) {
            runNext()
        }
    }
}
