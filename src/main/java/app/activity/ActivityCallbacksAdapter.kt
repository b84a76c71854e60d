/*
 * Implements every ActivityLifecycleCallbacks method as a no-op, so subclasses such as
 * ActivityTracker's callbacks override only the lifecycle events they need.
 */
package app.activity

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Open so it can be extended; an instance registered directly reacts to no lifecycle event at all.
 */
public open class ActivityCallbacksAdapter : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        // do nothing
    }

    override fun onActivityDestroyed(activity: Activity) {
        // do nothing
    }

    override fun onActivityPaused(activity: Activity) {
        // do nothing
    }

    override fun onActivityResumed(activity: Activity) {
        // do nothing
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // do nothing
    }

    override fun onActivityStarted(activity: Activity) {
        // do nothing
    }

    override fun onActivityStopped(activity: Activity) {
        // do nothing
    }
}
