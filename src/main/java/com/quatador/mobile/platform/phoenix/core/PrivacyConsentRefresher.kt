/*
 * Keeps a periodic WorkManager job that runs PrivacyConsentRefreshWorker, kept in step with remote
 * config. Constructing a refresher registers a config listener, and each successful config fetch
 * calls scheduleRefresh. That method looks up the existing unique work and, on a single-thread
 * executor, enqueues or replaces the job when the background-refresh flag is on, or cancels it
 * when the flag is off. The last scheduled interval is stored in prefs, so a change to
 * privacyConsentRefreshHours forces a replacement. Scheduling failures caused by SQLite disk I/O
 * errors are logged as analytics events instead of thrown.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import android.database.sqlite.SQLiteDiskIOException
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.config.ConfigError
import app.config.ConfigListener
import app.config.YConfig
import com.google.common.util.concurrent.ListenableFuture
import java.util.HashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

open class PrivacyConsentRefresher(context: Context) {
    open lateinit var executor: ExecutorService

    init {
        // A single thread runs the work-info listeners one at a time, in the order they were
        // added.
        executor = Executors.newSingleThreadExecutor()
        YConfig.getInstance(context).registerListener(RefreshCallback(context, this))
    }

    /**
     * The job repeats every privacyConsentRefreshHours hours and runs only with a connected
     * network. Its tag is the same as the unique work name.
     */
    private fun createWorkRequest(context: Context, uniqueWorkName: String): PeriodicWorkRequest {
        return PeriodicWorkRequest.Builder(
            PrivacyConsentRefreshWorker::class.java,
            PhoenixConfig.getInstance(context).privacyConsentRefreshHours,
            TimeUnit.HOURS)
            .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build())
            .addTag(uniqueWorkName)
            .build()
    }

    private fun isBackgroundRefreshEnabled(context: Context): Boolean {
        return YConfig.getInstance(context).build().getBoolean("oath_privacy_consent_background_refresh_enable", false)
    }

    private fun enqueueRefreshWork(context: Context, uniqueWorkName: String, workInfos: List<WorkInfo>) {


        // 0 means no interval has been stored yet, so when nothing is stored, any nonzero
        // configured interval counts as a change.
        val previousIntervalInHours = PhoenixHelper.PhoenixPrefs.getPhoenixLong(context, "consent_refresh_periodic_job_previous_interval_in_hours", 0L);
        val newIntervalInHours = PhoenixConfig.getInstance(context).privacyConsentRefreshHours

        // Enqueue when no job exists, when the first job's state is CANCELLED, or when the
        // interval changed. For example, a stored 24 with a configured 12 replaces the running job
        // and stores 12. REPLACE cancels existing work under this name before enqueueing the new
        // request.
        if (workInfos.isNullOrEmpty() || WorkInfo.State.CANCELLED == workInfos[0].state || previousIntervalInHours != newIntervalInHours) {

            val periodicRequest = createWorkRequest(context, uniqueWorkName)
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(uniqueWorkName, ExistingPeriodicWorkPolicy.REPLACE, periodicRequest)

            if (previousIntervalInHours != newIntervalInHours) {
                PhoenixHelper.PhoenixPrefs.putPhoenixLong(context, "consent_refresh_periodic_job_previous_interval_in_hours", newIntervalInHours);
            }
            AnalyticsLogger.getInstance().logEvent("phnx_consent_refresh_job_scheduled_success", null)
        }
    }
    /**
     * Returns a future of the existing work infos for the given unique work name.
     */
    open fun getExistingWorkInfos(context: Context, uniqueWorkName: String): ListenableFuture<List<WorkInfo>> {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork(uniqueWorkName)
    }

    /**
     * Schedule a refresh work.
     *
     * @param context - app context
     */
    open fun scheduleRefresh(context: Context) {
        // The unique name is the prefix followed by the package name, so the job is specific to
        // each app package.
        val uniqueWorkName = WORK_NAME_PREFIX + context.applicationContext.packageName
        val future = getExistingWorkInfos(context, uniqueWorkName)
        try {
            // get() is called only inside this listener, after the future has completed. The outer
            // catch covers addListener alone; the listener handles a disk I/O failure from get().
            future.addListener(
                {
                    try {
                        handleExistingWork(this, context, uniqueWorkName, future)
                    } catch (e: ExecutionException) {
                        val cause = e.cause
                        // Only disk I/O causes are logged here; any other failure is rethrown on
                        // the executor thread.
                        if (cause !is SQLiteDiskIOException) throw e
                        val map: MutableMap<String, Any?> = HashMap()
                        map["p_msg"] = cause.message
                        AnalyticsLogger.getInstance().logEvent(
                            "phnx_consent_refresh_job_scheduled_failure", map)
                    }
                },
                executor
            )
        } catch (e: SQLiteDiskIOException) {
            val map: MutableMap<String, Any?> = HashMap()
            map["p_msg"] = e.message
            AnalyticsLogger.getInstance().logEvent(
                "phnx_consent_refresh_job_scheduled_failure", map)
        }
    }

    private fun handleExistingWork(
        refresher: PrivacyConsentRefresher,
        context: Context,
        uniqueWorkName: String,
        existingWorkInfos: ListenableFuture<List<WorkInfo>>
    ) {
        // The flag is read from the config built at this moment. When it is off and no work
        // exists, nothing is done.
        if (refresher.isBackgroundRefreshEnabled(context)) {
            // Only enqueue work if feature flag is enabled.
            refresher.enqueueRefreshWork(context, uniqueWorkName, existingWorkInfos.get())
        } else if (!existingWorkInfos.get().isNullOrEmpty()) {
            // Cancel any existing work if feature flag is disabled.
            WorkManager.getInstance(context).cancelUniqueWork(uniqueWorkName)
        }
    }

    private class RefreshCallback(
        private val context: Context,
        private val refresher: PrivacyConsentRefresher
    ) : ConfigListener {
        override fun onSuccess() {
            // Scheduling is skipped when isWorkManagerAvailable reports false, which happens when
            // WorkManager.getInstance throws IllegalStateException.
            if (isWorkManagerAvailable(context)) refresher.scheduleRefresh(context)
        }

        /**
         * Errors and completion do nothing, so only a successful config fetch triggers scheduling.
         */
        override fun onError(error: ConfigError) {
        }

        override fun onComplete() {
        }
    }

    companion object {
        private val WORK_NAME_PREFIX = "privacy_consent_refresh_"

    }
}
