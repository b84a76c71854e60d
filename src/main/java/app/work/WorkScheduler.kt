/*
 * Schedules one-time background work through WorkManager behind an interface, with the Provider
 * companion returning the single implementation. Each request is built the same way, with an
 * initial delay, optional input data and the tag's string, and that string also serves as the
 * unique work name, the query key and the cancel key. Callers use enqueue to add a request every
 * time, or enqueueUnique to keep one already pending under the tag.
 */
package app.work

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.work.WorkScheduler.WorkTag
import java.util.concurrent.TimeUnit

/**
 * Interface for WorkScheduler<br>
 */
interface WorkScheduler {
    fun getEnqueuedWork(context: Context, tag: WorkTag): List<WorkInfo>
    fun getWorkInfoLiveData(context: Context, tag: WorkTag): LiveData<List<WorkInfo>>
    fun <Worker : ListenableWorker> enqueue(
        context: Context,
        initDelay: Long,
        timeUnit: TimeUnit,
        data: Data?,
        tag: WorkTag,
        clazz: Class<Worker>
    )

    fun <Worker : ListenableWorker> enqueueUnique(
        context: Context,
        initDelay: Long,
        timeUnit: TimeUnit,
        data: Data?,
        tag: WorkTag,
        clazz: Class<Worker>
    )

    fun cancelByTag(context: Context, tag: WorkTag)

    /**
     * Callers reach the scheduler through this getter, since the implementing object is private.
     */
    companion object Provider {
        val scheduler: WorkScheduler
            get() = WorkManagerScheduler
    }

    /**
     * Each tag string is both a work tag and, in enqueueUnique and getWorkInfoLiveData, a unique
     * work name.
     */
    enum class WorkTag(val tag: String) {
        TAG_WORKER_NOTIFICATION_CHECKIN("tag.worker.notification.checkin"),
        TAG_WORKER_NOTIFICATION_JOIN_LOYALTY("tag.worker.notification.join.loyalty"),
        TAG_WORKER_DB_UPDATE("tag.worker.db.update");
    }
}

private object WorkManagerScheduler : WorkScheduler {
    private fun <Worker : ListenableWorker> buildWorkRequest(
        initDelay: Long,
        unit: TimeUnit,
        data: Data?,
        workerTag: WorkScheduler.WorkTag,
        workerClass: Class<Worker>
    ): OneTimeWorkRequest {
        return OneTimeWorkRequest.Builder(workerClass)
            .setInitialDelay(initDelay, unit)
            .apply {
                // Input data is set only when given; otherwise the builder's default stays.
                data?.let {
                    setInputData(it)
                }
            }
            .addTag(workerTag.tag)
            .build()
    }

    private fun getWorkManager(context: Context): WorkManager = WorkManager.getInstance(context)

    override fun getEnqueuedWork(context: Context, tag: WorkTag): List<WorkInfo> {
        // get() blocks the calling thread until the query finishes, and the filter drops running
        // and finished work, keeping only ENQUEUED entries.
        return getWorkManager(context)
            .getWorkInfosByTag(tag.tag)
            .get()
            .orEmpty()
            .filter { workInfo ->
                workInfo.state == WorkInfo.State.ENQUEUED
            }
    }

    override fun getWorkInfoLiveData(context: Context, tag: WorkTag): LiveData<List<WorkInfo>> {
        // This looks up unique work by name, so it reports only work queued through enqueueUnique
        // with this tag, not plain enqueue calls.
        return getWorkManager(context).getWorkInfosForUniqueWorkLiveData(tag.tag)
    }

    override fun <Worker : ListenableWorker> enqueue(
        applicationContext: Context,
        initDelay: Long,
        initDelayTimeUnit: TimeUnit,
        data: Data?,
        workerTag: WorkScheduler.WorkTag,
        workerClass: Class<Worker>
    ) {
        val request = buildWorkRequest(
            initDelay = initDelay,
            unit = initDelayTimeUnit,
            data = data,
            workerTag = workerTag,
            workerClass = workerClass
        )
        // Each call adds a new request, so repeated calls with one tag stack up.
        getWorkManager(applicationContext).enqueue(request)
    }

    override fun <Worker : ListenableWorker> enqueueUnique(
        applicationContext: Context,
        initDelay: Long,
        initDelayTimeUnit: TimeUnit,
        data: Data?,
        workerTag: WorkScheduler.WorkTag,
        workerClass: Class<Worker>
    ) {
        val request = buildWorkRequest(
            initDelay = initDelay,
            unit = initDelayTimeUnit,
            data = data,
            workerTag = workerTag,
            workerClass = workerClass
        )
        // KEEP leaves unfinished work with this name in place and discards the new request.
        getWorkManager(applicationContext).enqueueUniqueWork(workerTag.tag, ExistingWorkPolicy.KEEP, request)
    }

    override fun cancelByTag(context: Context, tag: WorkTag) {
        // Cancels every request carrying the tag, whichever enqueue method added it.
        getWorkManager(context).cancelAllWorkByTag(tag.tag)
    }
}
