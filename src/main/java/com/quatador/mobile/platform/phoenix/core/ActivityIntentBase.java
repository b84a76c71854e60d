package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

/**
 * Base for builders that target activities by class name, so a builder compiles even when the
 * module holding the activity is absent.
 */
class ActivityIntentBase {
    /**
     * Sets the target class of the given intent, looked up by its class name.
     *
     * @param context    context used to resolve the target class
     * @param attrIntent intent whose target class is set
     * @param activityClassName  class name of the target activity
     * @return the given intent with its target class set
     */
    @VisibleForTesting
    Intent setTargetClass(Context context, @NonNull Intent attrIntent, String activityClassName) throws ClassNotFoundException {
        // Changes and returns the same intent. Class.forName throws ClassNotFoundException when
        // the class is not on the classpath.
        return attrIntent.setClass(context, Class.forName(activityClassName));
    }
}
