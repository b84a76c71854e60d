/*
 * Backs a settings screen by exposing preference state as flows from SettingsHelper and writing
 * the user's choices back through it, alongside account tracking, remote preference calls,
 * database download, push subscriptions and data clearing. The account StateFlow is fed by a
 * LiveData observer registered in init and removed in onCleared, and SettingsHelper listeners
 * follow the same register and unregister pairing. Long-running work is held in Job fields, so a
 * repeated request either cancels the earlier job or is skipped while it is still active.
 * Notification toggles store the new value first, then launch a subscribe or unsubscribe call that
 * writes back the opposite value if the call fails.
 */
package com.quatador.mobile.client.android.abu.bus.settings

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import app.settings.SettingsHelper
import appsettings.applyAppLocale
import com.quatador.mobile.client.android.abu.bus.BaseApplication
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixAccountManager
import com.quatador.mobile.client.android.abu.bus.model.preference.RemotePreference
import com.quatador.mobile.client.android.abu.bus.model.preference.readFromLocal
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteBusGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteRouteGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteStopGroup
import com.quatador.mobile.client.android.abu.bus.railway.TrainHelper
import com.quatador.mobile.client.android.abu.bus.share.data.DatabaseUpdateScheduler
import com.quatador.mobile.platform.phoenix.core.PhoenixAccount
import app.notifications.BusDatabase
import app.theme.ThemeAccessor
import usecase.DatabaseDownloader
import app.extensions.launchSafely
import app.extensions.withExceptionHandler
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.metro.data.deleteMetroFiles
import app.api.MigrationStatusApi
import app.network.Environment2
import podcast.PodcastHelper
import app.debug.push.MessageManager
import app.debug.push.Result
import loyalty.reminder.ReminderScheduler
import app.remoteconfig.RemoteConfig

class SettingsComposeViewModel(
    application: Application,
    private val accountHelper: PhoenixAccountManager,
    private val settingsHelper: SettingsHelper,
    private val databaseUpdateUseCase: DatabaseDownloader = DatabaseDownloader(),
    private val ioDispatcher: CoroutineDispatcher = ThemeAccessor.getIoDispatcher()
) : AndroidViewModel(application) {

    /**
     * Holds the current database download; download() cancels it through cancelDownload before it
     * starts a new one.
     */
    private var downloadJob: Job? = null
    /**
     * Lets clearData skip a new request while an earlier clear is still running.
     */
    private var clearDataJob: Job? = null
    /**
     * Holds the latest subscription request for each push category; an earlier request is
     * cancelled before a new one is stored, so each category tracks at most one job.
     */
    private val notificationJobs = mutableMapOf<MessageManager.Category, Job?>()

    /**
     * Starts at true, and updateMigrationStatus sets it back to true before replacing it with the
     * API result.
     */
    private val mutableMigrationStatus = MutableStateFlow(true)
    val migrationStatus: StateFlow<Boolean> get() = mutableMigrationStatus

    private val mutableAccount = MutableStateFlow<PhoenixAccount?>(accountHelper.getActiveAccount(application))
    val accountFlow: StateFlow<PhoenixAccount?> get() = mutableAccount

    /**
     * A Login event re-reads the active account and a Logout event clears it. Any other event
     * leaves the flow unchanged. Because observeForever is not tied to a lifecycle, onCleared must
     * remove this observer.
     */
    private val accountObserver = Observer<PhoenixAccountManager.AccountEvent> { accountEvent ->
        when (accountEvent) {
            is PhoenixAccountManager.AccountEvent.Login -> {
                mutableAccount.value = accountHelper.getActiveAccount(getApplication()) }
            is PhoenixAccountManager.AccountEvent.Logout -> { mutableAccount.value = null }
            else -> Unit
        }
    }

    /**
     * Captured once at construction; hasLocaleChanged compares the current locale against this
     * value.
     */
    private val initialLocale = settingsHelper.currentLocale()

    val databaseUpdateState = databaseUpdateUseCase.state

    /**
     * Kotlin runs this block in declaration order, after mutableAccount and accountObserver exist
     * and before the flow properties below are read from settingsHelper.
     */
    init {
        settingsHelper.registerListeners()
        mutableAccount.value = accountHelper.getActiveAccount(application)
        accountHelper.accountStateLiveData.observeForever(accountObserver)
    }

    val languageFlow = settingsHelper.languageFlow()
    val autoUpdateOptionFlow = settingsHelper.autoUpdateOptionFlow()
    val notificationBreakingFlow = settingsHelper.notificationBreakingFlow()
    val simpleModeFlow = settingsHelper.simpleModeFlow()
    val appLocaleFlow = settingsHelper.appLocaleFlow()
    val fontSizeFlow = settingsHelper.fontSizeFlow()
    val notificationLoyaltyPlantFlow = settingsHelper.notificationLoyaltyPlantFlow()
    val alarmTypeFlow = settingsHelper.alarmTypeFlow()
    val alarmDurationFlow = settingsHelper.alarmDurationFlow()
    val updateFrequencyFlow = settingsHelper.updateFrequencyFlow()
    val retryIntervalFlow = settingsHelper.retryIntervalFlow()
    val operationFlow = settingsHelper.operationFlow()
    val breakingFlow = settingsHelper.breakingFlow()
    val debugEnabledFlow = settingsHelper.debugEnabledFlow()
    /**
     * Read once when the ViewModel is built, so a later change in RemoteConfig does not reach this
     * screen until a new instance is created.
     */
    val isSupported = RemoteConfig.isLoyaltyPlantReminderEnabled
    val notificationOperationFlow = settingsHelper.notificationOperationFlow()

    val databaseUpdateWorkerState = DatabaseUpdateScheduler.observeUpdateState(application)
    val environmentFlow = settingsHelper.environmentFlow()
    val lockScreenFlow = settingsHelper.lockScreenFlow
    val notificationDebugFlow = settingsHelper.notificationDebugEnabledFlow
    val lastUpdateVersionFlow = settingsHelper.lastUpdateVersionFlow

    fun setLocale(locale: SettingsHelper.AppLocale) {
        settingsHelper.appLocale = locale
    }

    /**
     * Overwrites the remote preference with three empty groups, each with a count of 0. The upload
     * result is ignored.
     */
    fun removeRemotePreference() {
        viewModelScope.launch(ioDispatcher) {
            MigrationStatusApi.uploadRemotePreference(RemotePreference(
                RemoteStopGroup(emptyList(), 0),
                RemoteRouteGroup(emptyList(), 0),
                RemoteBusGroup(emptyList(), 0)))
        }
    }

    fun setDatabaseUpdateEnabled(enabled: Boolean) {
        DatabaseUpdateScheduler.scheduleUpdate(getApplication(), enabled)
    }

    fun setDuration(duration: SettingsHelper.AlarmDuration) {
        settingsHelper.setAlarmDuration(duration)
    }

    fun setRingtone(uri: Uri) {
        settingsHelper.setAlarmServiceRingtone(uri.toString())
    }

    fun setType(type: SettingsHelper.AlarmType) {
        settingsHelper.setAlarmType(type)
    }

    fun setEnvironment(environment: Environment2) {
        settingsHelper.setApiEnvironment(environment)
    }

    fun setFontSize(fontSize: SettingsHelper.FontSize) {
        settingsHelper.setFontSize(fontSize)
    }

    fun setOption(option: SettingsHelper.AutoUpdateOption) {
        settingsHelper.setAutoUpdateOption(option)
    }

    fun setDebugEnabled(enabled: Boolean) {
        settingsHelper.isIncrementUpdateEnabled = enabled
    }

    fun setNotificationEnabled(enabled: Boolean) {
        settingsHelper.isLockScreen = enabled
    }

    /**
     * The new value is written before the request goes out, so the UI updates at once; if the
     * subscription fails, the callback restores !enabled.
     */
    fun setBreakingEnabled(enabled: Boolean) {
        settingsHelper.setNotificationBreaking(enabled)
        launchNotificationSubscription(
            MessageManager.Category.Breaking, enabled)
        {
            settingsHelper.setNotificationBreaking(!enabled)
        }
    }

    fun setDebugMode(enabled: Boolean) {
        settingsHelper.setNotificationDebug(enabled)

        launchNotificationSubscription(
            MessageManager.Category.Debug, enabled)
        {
            settingsHelper.setNotificationDebug(!enabled)
        }
    }

    /**
     * This toggle changes reminders through the scheduler rather than a push category. When
     * enabled with no active account it calls ensureCheckIn, when enabled with an account it calls
     * refresh, and when disabled it calls rescheduleAll.
     */
    fun setOperationEnabled(enabled: Boolean) {
        settingsHelper.setNotificationLoyaltyPlant(enabled)
        val context = getApplication<Application>()
        val scheduler = ReminderScheduler.scheduler

        if (enabled) {
            if (accountHelper.getActiveAccount(context) == null) scheduler.ensureCheckIn(context)
            else scheduler.refresh(context)
        } else scheduler.rescheduleAll(context)
    }


    fun setOperationMode(enabled: Boolean) {
        settingsHelper.setNotificationOperation(enabled)
        launchNotificationSubscription(
            MessageManager.Category.Operation, enabled)
        {
            settingsHelper.setNotificationOperation(!enabled)
        }
    }

    fun setInterval(interval: SettingsHelper.RetryInterval) {
        settingsHelper.retryInterval = interval
    }

    fun setFrequency(frequency: SettingsHelper.UpdateFrequency) {
        settingsHelper.updateFrequency = frequency
    }

    fun setRemoteEnabled(enabled: Boolean) {
        settingsHelper.isSimpleMode = enabled
    }

    /**
     * The comparison runs before applyAppLocale, and the locale is applied whether or not it
     * changed. Calling this method is therefore not free of side effects.
     */
    fun hasLocaleChanged(): Boolean {
        val context = getApplication<BaseApplication>()
        val changed = initialLocale != settingsHelper.currentLocale()
        applyAppLocale(context)
        return changed
    }

    fun updateMigrationStatus() {
        mutableMigrationStatus.value = true

        viewModelScope.launchSafely {
            mutableMigrationStatus.value =
                withContext(ioDispatcher) { MigrationStatusApi.checkMigrationStatus() }
        }
    }

    fun uploadLocalPreference() {
        viewModelScope.launch(ioDispatcher) {
            MigrationStatusApi.uploadRemotePreference(
                readFromLocal(getApplication()))
        }
    }

    /**
     * The job is cancelled only while it is active, but the use case state is reset in every case,
     * which returns databaseUpdateState to its starting point.
     */
    fun cancelDownload() {
        if (downloadJob?.isActive == true) downloadJob?.cancel()
        databaseUpdateUseCase.reset()
    }

    /**
     * The API call runs on the IO dispatcher, and onChecked is then called on the main dispatcher,
     * so the callback can touch UI state.
     */
    fun checkRemotePreference(onChecked: (Boolean) -> Unit) {
        viewModelScope.launch(ioDispatcher) {
            val value = MigrationStatusApi.hasRemotePreference()
            withContext(ThemeAccessor.getMainDispatcher()) { onChecked(value) }
        }
    }

    /**
     * Work runs in GlobalScope, so it is not cancelled when viewModelScope ends. The database is
     * cleared and prepared again, price, metro and train files are removed, and scheduled updates
     * are turned off. onCleared is then posted to viewModelScope, so it is not run if the
     * ViewModel has already been cleared.
     */
    fun clearData(onCleared: () -> Unit) {
        if (clearDataJob?.isActive != true) {
            clearDataJob =
                GlobalScope
                    .launch(context = ThemeAccessor.getIoDispatcher().withExceptionHandler()) {
                        val db = BusDatabase
                        db.clearDatabase(getApplication())
                        db.prepareDatabase(getApplication<Application>())
                        val names = arrayOf("tcc_prices_v2.tmp", "tcc_prices_v2.zip", "tcc_prices_v2.mp3")
                        // Walks the three indices of names and deletes each file only if it
                        // exists.
                        for (i in 0..2) {
                            val file = getApplication<Application>().getFileStreamPath(names[i])
                            if (file?.exists() == true) file.delete()
                        }

                        // Removes metro files for each of these two codes in turn.
                        listOf("tpc", "khc"). forEach {
                            deleteMetroFiles(getApplication<Application>(), it)
                        }
                        TrainHelper.deleteOldFiles(getApplication<Application>(), true)
                        // Cancels scheduled database updates, so the cleared data is not
                        // downloaded again in the background.
                        setDatabaseUpdateEnabled(false)

                        viewModelScope.launch { onCleared() }
                    }
        }
    }

    fun clearCache() {
        PodcastHelper.clearCache()
    }

    /**
     * Undoes the registrations made in init. Without this step, the forever-observer would keep a
     * reference to this ViewModel after it is gone.
     */
    override fun onCleared() {
        super.onCleared()
        accountHelper.accountStateLiveData.removeObserver(accountObserver)
        settingsHelper.unregisterListeners()
    }

    /**
     * Any previous download is stopped and its state reset before the new job starts. The job
     * lives in viewModelScope and ends with the ViewModel.
     */
    fun download(context: Context, targetLocale: SettingsHelper.AppLocale) {
        cancelDownload()
        downloadJob = viewModelScope.launch {
            databaseUpdateUseCase.startDownload(context, targetLocale)
        }
    }

    /**
     * Only dismisses the use case's current update state; no network check is started here.
     */
    fun checkUpdate() {
        databaseUpdateUseCase.dismiss()
    }

    // Subscribes or unsubscribes the push category; onDone reverts the setting when the request fails.
    private fun launchNotificationSubscription(
        category: MessageManager.Category,
        enabled: Boolean,
        onDone: () -> Unit
    ) {
        // Cancelling the earlier job for this category means quick repeated toggles leave only the
        // latest request tracked.
        notificationJobs[category]?.cancel()
        notificationJobs[category] = viewModelScope.launch(ioDispatcher.withExceptionHandler()) {
            // enabled=false unsubscribes and enabled=true subscribes.
            val result = when {
                !enabled -> MessageManager.instance.unsubscribe(category)
                else -> MessageManager.instance.subscribe(category)
            }
            // A Fail or null result runs onDone to revert the stored setting. Success and any
            // other result keep the value written before the call.
            when (result) {
                is Result.Success -> Unit
                is Result.Fail, null -> onDone()
                else -> Unit
            }
        }
    }

    /**
     * modelClass is ignored and a SettingsComposeViewModel is always returned, so this factory
     * suits only this type. It passes the shared PhoenixAccountManager instance and a fresh
     * SettingsHelper.
     */
    class ViewModelFactory(private val application: Application) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras) =
            SettingsComposeViewModel(application,
                PhoenixAccountManager.getInstance(application),
                SettingsHelper(application)) as T
    }
}
