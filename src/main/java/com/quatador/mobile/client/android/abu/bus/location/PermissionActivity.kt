package com.quatador.mobile.client.android.abu.bus.location

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Asks for the app's runtime permissions on behalf of another activity and hands each asked
 * permission, mapped to whether it was granted, to the callback given to [request]. The map is
 * empty when there is nothing to ask, which is the case before Android 13 (notifications need no
 * permission there).
 */
class PermissionActivity : ComponentActivity() {

    /**
     * The texts of the rationale dialog.
     */
    class RationaleState(private val rationale: PermissionRationale.Rationale) {
        fun title() = rationale.title

        fun description() = rationale.description
    }

    private val launcher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        deliver(result)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity is still waiting for the answer to the request it made before.
        if (savedInstanceState != null) return
        val permissions = defaultPermissions()
        if (permissions.isEmpty()) deliver(emptyMap()) else launcher.launch(permissions)
    }

    private fun deliver(result: Map<String, Boolean>) {
        val callback = pendingCallback
        pendingCallback = null
        callback?.invoke(result)
        finish()
    }

    companion object {
        private var pendingCallback: ((Map<String, Boolean>) -> Unit)? = null

        fun request(activity: Activity, onResult: (Map<String, Boolean>) -> Unit) {
            pendingCallback = onResult
            activity.startActivity(Intent(activity, PermissionActivity::class.java))
        }

        private fun defaultPermissions(): Array<String> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arrayOf(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                emptyArray()
            }
    }
}
