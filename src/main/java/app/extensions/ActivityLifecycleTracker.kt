/*
 * Binds the shared SuperToastManager to each activity as it resumes, then detaches it, clears its
 * listener and releases it on pause. Exceptions from these calls are caught and ignored.
 */
package app.extensions

import android.app.Activity
import app.activity.ActivityCallbacksAdapter
import ui.toast.SuperToastManager

class ActivityLifecycleTracker: ActivityCallbacksAdapter() {
        override fun onActivityResumed(activity: Activity) {
            try {
                SuperToastManager.getInstance().attach(activity, false)
            } catch (ex: Exception) {
                //no-op
            }
        }

        /**
         * Detach comes first, so the paused activity is let go before the listener is cleared and
         * the manager released.
         */
        override fun onActivityPaused(activity: Activity) {
            try {
                SuperToastManager.getInstance().detach(activity)
                SuperToastManager.getInstance().clearListener()
                SuperToastManager.getInstance().release()
            } catch (ex: Exception) {
                //no-op
            }
        }
}
