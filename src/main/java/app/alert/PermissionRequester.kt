/*
 * Wires a notification permission prompt through a fragment result. One call shows a
 * non-cancelable dialog under a request key, and the other listens for that key's result. Both
 * calls must use the same key, and the listener should be registered before the dialog can answer.
 */
package app.alert

import androidx.appcompat.app.AppCompatActivity
import app.dialog.CommonDialogFragment
import app.extensions.requestPermissions
import app.extensions.setFragmentResultListenerWithCallbacks
import app.extensions.showDialogSafely
import app.res.ResourceIds

object PermissionRequester {

    fun registerResultListener(
        appCompatActivity: AppCompatActivity,
        onGranted: (() -> Unit)?,
        permissionRequestKey: String
    ) {
        val manager = appCompatActivity.supportFragmentManager
        // A positive answer starts the permission request. A negative answer runs onGranted, if
        // one was given.
        manager.setFragmentResultListenerWithCallbacks(
            requestKey = permissionRequestKey,
            lifecycleOwner = appCompatActivity,
            onPositive = { appCompatActivity.requestPermissions() },
            onNegative = { onGranted?.invoke() }
        )
    }

    fun showNotificationRequest(activity: AppCompatActivity, permissionRequestKey: String) {
        val dialog = CommonDialogFragment.Builder(permissionRequestKey)
            .setTitle(activity.getString(ResourceIds.notificationPermissionTitle))
            .setMessage(activity.getString(ResourceIds.notificationPermissionMessage))
            .setCancelable(false)
            .setPositiveText(activity.getString(ResourceIds.notificationPermissionPositive))
            .setNegativeText(activity.getString(ResourceIds.notificationPermissionNegative))
            .build()
        // The fixed string is only the fragment tag; the result is delivered under
        // permissionRequestKey.
        dialog.showDialogSafely(activity.supportFragmentManager, "notification_permission_request")
    }
}
