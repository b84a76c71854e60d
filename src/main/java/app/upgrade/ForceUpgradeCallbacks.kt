/*
 * Shows an upgrade prompt as each BaseActivity is created, if the remote config supplies one.
 * MainActivity shows it through its own dialog method, and other activities get an alert dialog
 * built here. Confirming opens the store listing and finishes the activity. Closing an ignorable
 * prompt sets a flag that hides it for later activities. A prompt that is not ignorable comes back
 * on every activity creation.
 */
package app.upgrade

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.activity2.BaseActivity
import app.common.PlayStoreUrl
import app.dialog.ChoiceDialogFragment
import app.res.ResourceIds
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.quatador.mobile.client.android.abu.bus.dashboard.MainActivity

class ForceUpgradeCallbacks : Application.ActivityLifecycleCallbacks {

    /**
     * This flag is kept only in memory on this instance. Once it is true, ignorable upgrades are
     * skipped.
     */
    private var dismissed = false

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityStarted(activity: Activity) {

    }

    override fun onActivityDestroyed(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityStopped(activity: Activity) {

    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (activity !is BaseActivity) {
            return
        }
        // An ignorable upgrade is not shown again once the user dismissed it
        val upgrade = ForceUpgradeInfo.load()
                ?.takeUnless { it.ignorable && dismissed }

        if (upgrade != null) {
            if (activity is MainActivity) {
                activity.showForceUpgradeDialog(upgrade, positiveListener = {
                    openAppStore(activity)
                    activity.finish()
                }, negativeListener = {
                    if (upgrade.ignorable) {
                        dismissed = true
                    }
                })
            } else {
                // A prompt that is not ignorable can't be cancelled and has no ignore button, so
                // upgrading is the only choice left.
                val builder = MaterialAlertDialogBuilder(activity)
                        .setCustomTitle(ChoiceDialogFragment.createTitleView(activity, upgrade.title))
                        .setMessage(upgrade.message)
                        .setCancelable(upgrade.ignorable)
                        .setOnDismissListener(this::onDialogDismissed)
                        .setPositiveButton(upgrade.confirm) { di, i -> onUpgradeClicked(activity, di, i) }
                if (upgrade.ignorable) {
                    builder.setNegativeButton(ResourceIds.ignoreButton, this::onIgnoreClicked)
                }
                builder.show()
            }
        }
    }

    /**
     * This runs on every close, including after a button press, so any closing of an ignorable
     * prompt hides it later.
     */
    private fun onDialogDismissed(di: DialogInterface) {
        dismissed = true
    }

    private fun onUpgradeClicked(activity: Activity, di: DialogInterface, i: Int) {
        openAppStore(activity)
        activity.finish()
    }

    private fun onIgnoreClicked(di: DialogInterface, i: Int) {
        dismissed = true
    }

    private fun openAppStore(activity: Activity) {
        try {
             // If no app can handle the view intent, the start throws, the catch absorbs the
             // error, and the activity still finishes.
             activity.startActivity(Intent(Intent.ACTION_VIEW,
                     Uri.parse(PlayStoreUrl.url)))
        } catch (e: Exception) {
            // Failures to open the store are ignored
        }
    }

    override fun onActivityResumed(activity: Activity) {

    }
}
