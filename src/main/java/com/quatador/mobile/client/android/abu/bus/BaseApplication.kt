/*
 * Application base that runs the process-wide startup sequence in onCreate: it records the start,
 * stores a weak application reference, then sets up dependency injection, icon fonts, logging,
 * privacy, the WebView data directory, third-party SDKs, config fetching, the account system and
 * the stop-time checker in a fixed order. Most steps are handed to StartupTracker.trackAction as
 * labelled lambdas, and the startup duration is recorded last. Subclasses supply appName, which
 * feeds the lazily built user agent. The debuggable constructor flag is written into AppSettings
 * during construction, so the later steps that check it read the subclass's value. onTerminate
 * stops the Koin container.
 */
package com.quatador.mobile.client.android.abu.bus

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.text.TextUtils
import android.webkit.WebView
import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.content.ContextCompat
import androidx.multidex.MultiDexApplication
import app.activity.ActivityTracker
import app.activity.AppPreferences
import app.api.MigrationStatusApi
import app.comscore.ComScoreTracker
import app.config.ConfigError
import app.config.ConfigListener
import app.config.YConfig
import app.config.cache.ConfigCache
import app.config.store.ConfigStore
import app.config.sync.ConfigSync
import app.context.ContextHolder
import app.debug.push.MessageManager
import app.debug.push.MessengerAnalytics
import app.debug.push.MessengerManager
import app.di2.appModule
import app.di2.viewModelModule
import app.extensions.ActivityLifecycleTracker
import app.extensions.showPlainToast
import app.notifications.BusDatabase
import app.preference.UserPreferenceLogger
import privacy.PrivacyManager
import app.remoteconfig.RemoteConfig
import app.settings.AppSettings
import app.settings.SettingsHelper
import app.settings.StartupTracker
import app.settings.StopDialogResult
import app.settings.UserAgentHolder
import app.ui.core.ThemeLifecycleCallbacks
import app.upgrade.ForceUpgradeCallbacks
import app.cookie.CookieCallback
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.security.ProviderInstaller
import com.joanzapata.iconify.Iconify
import com.joanzapata.iconify.fonts.IoniconsModule
import com.joanzapata.iconify.fonts.MaterialModule
import com.quatador.mobile.client.android.abu.bus.core.account.AccountChangeObserver
import com.quatador.mobile.client.android.abu.bus.core.account.AccountChangeReceiver
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixAccountManager
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import com.quatador.mobile.client.android.abu.bus.stoptime.StopTimeCheckActivity
import com.quatador.mobile.platform.phoenix.core.PhoenixInitializer
import com.yahoo.mobile.client.share.crashmanager.YCrashManager
import com.yahoo.mobile.client.share.logging.Log
import java.lang.ref.WeakReference
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.logger.Level
import podcast.PodcastHelper

/**
 * Abstract so each concrete app supplies appName; debuggable defaults to false.
 */
@StabilityInferred(parameters = 0)
abstract class BaseApplication(debuggable: Boolean = false) : MultiDexApplication() {

    /**
     * Read only when userAgentLazy is first evaluated, which happens in initLogging during
     * onCreate, after the subclass is fully constructed.
     */
    abstract val appName: String

    // region constructor/init
    init {
        // Runs at construction, before onCreate, so AppSettings.isDebuggable already reflects this
        // flag in initProviderInstaller and initLogging.
        AppSettings.setDebuggable(debuggable)
    }
    // endregion

    // region override
    override fun onCreate() {
        // Recorded before super.onCreate so the start mark precedes all platform and app
        // initialization.
        StartupTracker.recordAppStart()
        super.onCreate()
        // Held weakly and set before any startup step runs.
        ContextHolder.setApplicationRef(WeakReference(this))
        // Koin starts first so later steps can resolve from appModule and viewModelModule.
        StartupTracker.trackAction("setupKoin") { initKoin() }
        StartupTracker.trackAction("setupIconify") { initIconify() }
        // Runs before registerStartupTasks, whose initOA step reads AppSettings.getEnvironment
        // after AppSettings.initialize has been called here.
        StartupTracker.trackAction("setupEnv") { initLogging() }
        StartupTracker.trackAction("initEmbrace") { initPrivacy() }
        // Must happen before any WebView is created in this process; see setWebViewDataSuffix.
        StartupTracker.trackAction("preInitWebView") { setWebViewDataSuffix() }
        // Its initPhoenix step calls StopDialogResult.updateAccount, after initPrivacy above has
        // started StopDialogResult when it is enabled.
        registerStartupTasks()
        StartupTracker.trackAction("setupDatabase") { initAnalytics() }
        MessengerAnalytics.initialize(this)
        // Lifecycle callbacks only see activities created after registration, so they are
        // registered here before any activity starts.
        registerActivityLifecycleCallbacks(ForceUpgradeCallbacks())
        registerActivityLifecycleCallbacks(ThemeLifecycleCallbacks())
        registerActivityLifecycleCallbacks(ActivityLifecycleTracker())
        ActivityTracker.register(this)
        // Asynchronous: onCreate continues without waiting for the security provider update.
        initProviderInstaller()
        StartupTracker.trackAction("logUserPreference") { UserPreferenceLogger().log(this) }
        StartupTracker.trackAction("migrationMetroV1toV2") { SettingsHelper(this).migrateMetroDisplayPrefs() }
        StartupTracker.trackAction("initAdSDK") { initMobileAds() }
        StartupTracker.trackAction("initPreferenceMigration") { observeAccount() }
        StartupTracker.trackAction("initPodcast") { initStopTimeCheck() }
        // Last statement, so the measured span ends after every step above; BusApplication's
        // markReady follows it.
        StartupTracker.recordStartupDuration()
    }

    override fun onTerminate() {
        // The platform does not call onTerminate on production devices, so this stopKoin is not a
        // dependable shutdown hook.
        super.onTerminate()
        stopKoin()
    }

    // endregion

    // region init
    private fun initIconify() {
        // Both icon font modules are chained onto the same Iconify registration.
        Iconify.with(IoniconsModule())
            .with(MaterialModule())
    }

    private fun initKoin() {
        startKoin {
            // Level.NONE silences Koin's own logging.
            androidLogger(Level.NONE)
            androidContext(this@BaseApplication)
            modules(appModule, viewModelModule)
        }
    }

    private fun initProviderInstaller() {
        // Success needs no action; a failed install only shows a toast in debuggable builds and
        // startup continues.
        ProviderInstaller.installIfNeededAsync(this, object : ProviderInstaller.ProviderInstallListener {
            override fun onProviderInstalled() {}
            override fun onProviderInstallFailed(errorCode: Int, recoveryIntent: Intent?) {
                if (AppSettings.isDebuggable()) {
                    this@BaseApplication.showPlainToast("provider install failed")
                }
            }
        })
    }

    private fun initPrivacy() {
        // When isEnabled is false nothing is started, yet initPhoenix still calls
        // StopDialogResult.updateAccount.
        if (StopDialogResult.isEnabled())
            StopDialogResult.start(this)
    }

    /**
     * Built once on first access; for example appName "BusTrackerTaiwan" on SDK 33 yields
     * "BusTrackerTaiwan/1.78.0/Android/33". Lazy so the abstract appName is not read during
     * base-class construction.
     */
    private val userAgentLazy = lazy {
        "$appName/1.78.0/Android/${Build.VERSION.SDK_INT}"
    }

    private val userAgent by userAgentLazy

    /**
     * One shared instance, so removeObserver in observeAccount can find and detach an earlier
     * registration of the same object.
     */
    private val accountObserverLazy = lazy { AccountChangeObserver() }
    private val accountObserver
        get() = accountObserverLazy.value

    private fun initMobileAds() {
        // Initialize the Mobile Ads SDK.
        try {
            // The empty lambda ignores the initialization-complete callback.
            MobileAds.initialize(applicationContext) {}
            val testDeviceIds = listOf("B3EEABB8EE11C2BE770B684D95219ECB")
            val configuration = RequestConfiguration.Builder()
                .setTestDeviceIds(testDeviceIds)
                .build()
            // Requests from the listed device ids are served as test ads.
            MobileAds.setRequestConfiguration(configuration)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Extension getter that builds a new listener object on every access; initConfigs reads it
     * once and passes it to setListener.
     */
    private val YConfig.configListener: ConfigListener
        get() = object : ConfigListener {
            override fun onError(error: ConfigError) {
            }

            override fun onSuccess() {
                // Only a successful fetch acts, copying the remote Embrace flag into
                // AppPreferences; errors and completion are ignored.
                AppPreferences.enableEmbrace = RemoteConfig.isEmbraceEnabled
            }

            override fun onComplete() {
            }

        }

    private fun registerAccountReceiver(application: Application) {
        val context: Context = application.applicationContext
        val accountChangedReceiver = AccountChangeReceiver()
        // The receiver gets account-set changes plus SSO start and finish broadcasts.
        val accountChangedIntentFilter = IntentFilter().apply {
            addAction("com.quatador.mobile.phoenix.account.set.changed")
            addAction("com.quatador.mobile.phoenix.accounts.sso.started")
            addAction("com.quatador.mobile.phoenix.accounts.sso.finished")
        }
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions; ContextCompat
        // applies the flag across API levels.
        ContextCompat.registerReceiver(context, accountChangedReceiver, accountChangedIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    private fun initStopTimeCheck() {
        val projectionIds = setOf(
            StopTimeCheckActivity::class.java
        )
        PodcastHelper.initialize(this, projectionIds)
    }

    private fun observeAccount() {
        // Removing the shared observer first leaves a single registration even if this runs more
        // than once.
        PhoenixAccountManager.getInstance(this).accountStateLiveData.removeObserver(accountObserver)
        // observeForever has no lifecycle owner, so the observer stays attached until explicitly
        // removed.
        PhoenixAccountManager.getInstance(this).accountStateLiveData.observeForever(accountObserver)
        MigrationStatusApi.setMigrated(false)
    }

    private fun initYCrashManager() {
        YCrashManager.initializeAsEmbraceWrapper()
    }

    private fun registerStartupTasks() {
        StartupTracker.trackAction("initOA") {
            // Reads the environment from AppSettings, initialized earlier by initLogging.
            CookieCallback.initialize(this, AppSettings.getEnvironment().getTrackingConfig())
        }

        StartupTracker.trackAction("initPrivacy") {
            // The registered provider always returns an empty map.
            PrivacyManager.registerClient { emptyMap() }
        }

        StartupTracker.trackAction("initYCrashManager") { initYCrashManager() }

        StartupTracker.trackAction("initMessengerManager") {
            MessengerManager.setActivityClass(
                SplashActivity::class.java
            )
            MessengerManager.registerMessengers(listOf(MessageManager.instance), this)
        }

        StartupTracker.trackAction("initComeScore") {
            ComScoreTracker.getInstance(this).start(this)
        }
        StartupTracker.trackAction("initPhoenixRemote") {
            PhoenixInitializer.initTelemetry(this)
        }
        StartupTracker.trackAction("initConfigs") {
            // The store, cache and sync are initialized and the listener is attached before fetch,
            // so the fetch result reaches configListener.
            val yConfig = YConfig.getInstance(applicationContext)
            ConfigStore.getInstance().initialize(applicationContext)
            ConfigCache.getInstance().initialize(this)
            ConfigSync.getInstance().initialize(this)
            yConfig.setListener(yConfig.configListener)
            yConfig.fetch()
        }
        StartupTracker.trackAction("initPhoenix") {
            // The active account is read only after Phoenix is initialized and the account
            // receiver registered, then handed to StopDialogResult.
            PhoenixInitializer.init(this)
            registerAccountReceiver(this)
            StopDialogResult.updateAccount(
                PhoenixAccountManager.getInstance(this)
                    .getActiveAccount(this)
            )
        }
    }

    private fun setWebViewDataSuffix() {
        // getProcessName and setDataDirectorySuffix exist only from API 28, so older versions skip
        // this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName = getProcessName()
            // A null or empty process name is skipped; otherwise each process gets its own WebView
            // data directory, as Android requires when several processes use WebView.
            if (!TextUtils.isEmpty(processName)) {
                try {
                    WebView.setDataDirectorySuffix(processName)
                } catch (e: RuntimeException) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun initAnalytics() {
        BusDatabase.prepareDatabase(this)
    }

    private fun initLogging() {
        if (AppSettings.isDebuggable()) {
            // Only debuggable builds change the log level; others keep the logger's default.
            Log.setLogLevel(3)
        }
        // First read of userAgent, which evaluates userAgentLazy.
        UserAgentHolder.setUserAgent(userAgent)
        AppSettings.initialize(this)
    }

    // endregion
}
