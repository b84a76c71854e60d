package app.activity

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * Tracks the current running activity.
 *
 * Currently, use an Application ActivityLifecycleCallbacks under the hood.
 *
 * Notes:
 * - The current activity could be null.
 * - The current activity is a weak reference, and it should not live longer than its activity.
 *
 */
public object ActivityTracker {
    private var callbacks: CurrentActivityCallbacks? = null

    public val activity: Activity?
        get() = callbacks?.activity

    /**
     * Any earlier callbacks are unregistered first, so repeat calls leave one listener, which
     * reports null until an activity is created or resumed.
     */
    public fun register(application: Application) {
        callbacks?.let(application::unregisterActivityLifecycleCallbacks)
        CurrentActivityCallbacks().also {
            callbacks = it
            application.registerActivityLifecycleCallbacks(it)
        }
    }

    private class CurrentActivityCallbacks : ActivityCallbacksAdapter() {
        // expose the activityRef as a val, but update it in the private setActivity method
        private var activityRef: WeakReference<Activity>? = null

        val activity: Activity?
            get() = activityRef?.get()

        /**
         * Passing null stores an empty weak reference, so activity then reads as null.
         */
        private fun setActivity(activity: Activity?) {
            activityRef?.clear()
            activityRef = null
            activityRef = WeakReference(activity)
        }

        override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
            setActivity(activity)
        }

        /**
         * Destroying any other activity leaves the current one in place.
         */
        override fun onActivityDestroyed(activity: Activity) {
            if (this.activity == activity) {
                setActivity(null)
            }
        }

        override fun onActivityResumed(activity: Activity) {
            setActivity(activity)
        }
    }
}
