package app.settings

import android.app.Application
import app.activity.AppPreferences
import com.quatador.mobile.platform.phoenix.core.PhoenixAccount
import io.embrace.android.embracesdk.Embrace

/**
 * Starts Embrace (session and crash monitoring) when the remote config has turned it on, and keeps
 * its user in step with the signed-in account.
 */
object StopDialogResult {

    /**
     * The flag is copied from the remote config after each fetch, so it applies from the next start.
     */
    fun isEnabled(): Boolean = AppPreferences.enableEmbrace

    fun start(application: Application) {
        Embrace.getInstance().start(application)
    }

    fun updateAccount(account: PhoenixAccount?) {
        Embrace.getInstance().setUserIdentifier(account?.guid)
    }

    fun markSceneTracked() {
        Embrace.getInstance().endAppStartup()
    }
}
