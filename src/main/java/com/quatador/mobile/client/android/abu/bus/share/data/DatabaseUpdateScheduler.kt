/*
 * Runs database update work through the shared WorkScheduler under one tag, and lets callers watch
 * it. scheduleUpdate queues DatabaseUpdateWorker with a force flag, and observeUpdateState turns
 * the first work record under that tag into the worker's UpdateState. The state is null when there
 * is no record.
 */
package com.quatador.mobile.client.android.abu.bus.share.data

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import java.util.concurrent.TimeUnit
import app.work.WorkScheduler

object DatabaseUpdateScheduler {
    private val workScheduler = WorkScheduler.scheduler

    /**
     * Observes update work state for the worker.
     */
    fun observeUpdateState(
        context: Context,
    ): LiveData<DatabaseUpdateWorker.UpdateState?> {
        return workScheduler.getWorkInfoLiveData(
            context,
            WorkScheduler.WorkTag.TAG_WORKER_DB_UPDATE
        ).map { items ->
            items?.firstOrNull()?.let { DatabaseUpdateWorker.updateState(it) }
        }
    }

    fun scheduleUpdate(
        context: Context,
        force: Boolean,
    ) {
        // Work is queued with the application context and a delay of zero seconds, so it is ready
        // to run at once.
        workScheduler.enqueueUnique(
            context.applicationContext,
            0,
            TimeUnit.SECONDS,
            DatabaseUpdateWorker.inputData(force = force),
            WorkScheduler.WorkTag.TAG_WORKER_DB_UPDATE,
            DatabaseUpdateWorker::class.java
        )
    }
}
