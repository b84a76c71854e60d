/*
 * Reacts to process-wide lifecycle events. On start it schedules a privacy consent refresh; on
 * resume it runs migration, starts SSO sync, may show the app lock and launches a background
 * ads-id task; on pause it records the last active time. The observer takes effect only after
 * registerObserverOnMainThread adds it to the process lifecycle. Other code reads two flags
 * through isResumed and canShowNotification: the resumed flag, and syncDone, which the ads-id task
 * sets when it calls back.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

class AppLifecycleObserver implements LifecycleObserver {

    SsoCoordinator tracker;
    PrivacyConsentRefresher startupHelper;
    private boolean syncDone;
    private boolean resumed;
    private Context appContext;

    AppLifecycleObserver(@NonNull Context context) {
        this.appContext = context;
        tracker = new SsoCoordinator();
        startupHelper = new PrivacyConsentRefresher(this.appContext);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        AppLockManager.getInstance().updateLastActiveTime(appContext);
        resumed = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        MigrationHelper.migrateIfNeeded(appContext);
        tracker.startSync(appContext);
        resumed = true;
        AppLockManager.getInstance().showAppLockIfNeeded(appContext);
        startSyncTask();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        startupHelper.scheduleRefresh(appContext);
    }

    private void registerObserver() {
        try {
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        } catch (IndexOutOfBoundsException ex) {
            // retry the registration once
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        } catch (NoSuchFieldError ex) {
            AnalyticsLogger.getInstance().logErrorMessage("phnx_app_lifecycle_add_observer_failure", ex.getLocalizedMessage());
        }
    }


    private void markSyncDone() {
        syncDone = true;
    }


    void startSyncTask() {
        // The callback sets syncDone, so canShowNotification stays false until the first task
        // started by this observer completes. Nothing clears the flag afterwards.
        AdsIdChangeTask task = new AdsIdChangeTask(() -> markSyncDone());
        task.execute(this.appContext);
    }

    boolean isResumed() {
        return resumed;
    }

    boolean canShowNotification() {
        return syncDone;
    }

    void registerObserverOnMainThread() {
        // The observer is added on the main looper. From any other thread the call is posted
        // there, so it runs later, not before this method returns.
        if (Looper.myLooper() == Looper.getMainLooper())
            registerObserver();
        else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> registerObserver());
        }
    }
}
