/*
 * Runnable base holding a mutable submission time and task context.
 */
package app.scheduler

abstract class SchedulerTask(
	@JvmField var submissionTimeNanos: Long,
	@JvmField var taskContext: TaskContext
) : Runnable {

	/**
	 * The no-argument form starts at zero time with the default context.
	 */
	constructor() : this(0L, SchedulerDefaults.DEFAULT_TASK_CONTEXT)
}
