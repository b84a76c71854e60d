/*
 * Adapts a plain Runnable into a scheduler task that carries its submission time and task context.
 */
package app.scheduler

import app.deferred.javaClassSimpleName
import app.deferred.javaObjectHexString

class RunnableTask(@JvmField val block: Runnable, submissionTime: Long, taskContext: TaskContext) : SchedulerTask(submissionTime, taskContext) {

	override fun run() {
		try {
			block.run()
		} finally {
			// Runs in finally, so the context is told the task ended even when the block throws.
			taskContext.afterTask()
		}
	}

	override fun toString(): String {
		return "Task[${block.javaClassSimpleName}@${block.javaObjectHexString}, ${submissionTimeNanos}, $taskContext]"
	}
}
