/*
 * Holds the current Activity through a weak reference, so the holder does not keep it from being
 * garbage-collected. getActivity returns null before any set. attach also has AutoSignInManager
 * schedule a prompt for that Activity.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.Activity;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

class ActivityHolder {
    private WeakReference<Activity> activityRef;

    @Nullable
    Activity getActivity() {
        if (activityRef == null) return null;
        return activityRef.get();
    }

    void setActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    void attach(Activity activity) {
        setActivity(activity);
        AutoSignInManager.INSTANCE.schedulePromptIfNeeded(activityRef.get());
    }
}
