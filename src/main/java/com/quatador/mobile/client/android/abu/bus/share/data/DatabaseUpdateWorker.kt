package com.quatador.mobile.client.android.abu.bus.share.data

import android.content.Context
import android.net.ConnectivityManager
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import app.settings.SettingsHelper
import databaseupdate.DatabaseUpdateUseCase
import dbupdate.DatabaseUpdateDataSource

/**
 * Checks the server's database version (work tag tag.worker.db.update). A newer version is
 * downloaded when the update is forced or the auto-update setting allows it, and otherwise only
 * reported as UPDATE_NOTIFICATION.
 */
class DatabaseUpdateWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    enum class UpdateState {
        CHECKING,
        PROGRESSING,
        UPDATE_NOTIFICATION,
        SUCCESS,
        FAILED,
    }

    override suspend fun doWork(): Result {
        val force = inputData.getBoolean(KEY_FORCE, false)
        val settings = SettingsHelper(applicationContext)
        // An unforced check waits for the time that scheduleNextUpdate set.
        if (!force && System.currentTimeMillis() < settings.nextUpdateDateTimeMillis) {
            return Result.success(stateData(UpdateState.SUCCESS))
        }
        setProgress(stateData(UpdateState.CHECKING))
        val baseUrl = DatabaseUpdateDataSource.getDBBaseUrl()
        val version = if (baseUrl.isEmpty()) -1 else DatabaseUpdateDataSource.getDBLastestVersion(baseUrl, settings.appLocale)
        if (version < 0) return Result.failure(stateData(UpdateState.FAILED))
        settings.scheduleNextUpdate()
        if (version <= settings.lastUpdateVersion) return Result.success(stateData(UpdateState.SUCCESS))
        if (!force && !autoUpdate(settings.autoUpdateOptionValue)) return Result.success(stateData(UpdateState.UPDATE_NOTIFICATION))
        setProgress(stateData(UpdateState.PROGRESSING))
        return DatabaseUpdateUseCase().update(applicationContext, settings.appLocale).fold(
            onSuccess = { Result.success(stateData(UpdateState.SUCCESS)) },
            onFailure = { Result.failure(stateData(UpdateState.FAILED)) },
        )
    }

    /**
     * Whether a scheduled check downloads what it finds: always, on an unmetered network only, or
     * never (it only reports the update).
     */
    private fun autoUpdate(option: SettingsHelper.AutoUpdateOption): Boolean = when (option) {
        SettingsHelper.AutoUpdateOption.Enabled -> true
        SettingsHelper.AutoUpdateOption.EnabledWifiOnly ->
            applicationContext.getSystemService(ConnectivityManager::class.java)?.isActiveNetworkMetered == false
        SettingsHelper.AutoUpdateOption.Disabled -> false
    }

    companion object {
        private const val KEY_FORCE = "force"
        private const val KEY_STATE = "state"

        fun inputData(force: Boolean): Data = workDataOf(KEY_FORCE to force)

        /**
         * The progress of running work, the output of finished work; null before either is set.
         */
        fun updateState(info: WorkInfo): UpdateState? {
            val data = if (info.state.isFinished) info.outputData else info.progress
            return data.getString(KEY_STATE)?.let { UpdateState.valueOf(it) }
        }

        private fun stateData(state: UpdateState): Data = workDataOf(KEY_STATE to state.name)
    }
}
