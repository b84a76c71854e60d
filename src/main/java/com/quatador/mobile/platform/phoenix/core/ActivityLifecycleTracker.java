/*
 * Implements the application-wide activity callbacks, but only a resume does any work: the resumed
 * activity is handed to the holder given at construction.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Keeps the resumed activity in the ActivityHolder.
 */
class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    private final ActivityHolder holder;

    ActivityLifecycleTracker(ActivityHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // This runs on every resume, including a return from another screen, so the same activity
        // may be passed to the holder many times.
        holder.attach(activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
