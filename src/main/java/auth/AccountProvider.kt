package auth

import android.app.Activity
import android.content.Context
import com.quatador.mobile.platform.phoenix.core.PhoenixAccount

/**
 * The signed-in account of the app, and sign-in when there is none.
 */
interface AccountProvider {
    fun ensureLoggedIn(
        activity: Activity,
        onLoggedIn: ((userName: String) -> Unit)?,
        onLoggedInAlso: ((userName: String) -> Unit)?
    )

    fun getActiveAccount(context: Context): PhoenixAccount?
}
