package account

import app.context.ContextHolder
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixAccountManager
import com.quatador.mobile.platform.phoenix.core.PhoenixAccount

/**
 * Gives a view model the signed-in account, or null when nobody is signed in.
 */
interface AccountHandler {
    fun getAccount(): PhoenixAccount?
}

class DefaultAccountHandler : AccountHandler {
    override fun getAccount(): PhoenixAccount? =
        PhoenixAccountManager.getInstance(ContextHolder.context).getActiveAccount(ContextHolder.context)
}
