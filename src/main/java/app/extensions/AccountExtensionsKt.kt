package app.extensions

import android.content.Context
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixAccountManager
import com.quatador.mobile.platform.phoenix.core.PhoenixAccount

/**
 * We need to have a convenient way to get the client active account anywhere. We can do this
 * pretty easily using a context extension function.
 */
fun Context.getAccount(): PhoenixAccount? = PhoenixAccountManager.getInstance(this).getActiveAccount(this)
