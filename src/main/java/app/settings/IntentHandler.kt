package app.settings

import android.content.Intent
import android.net.Uri
import com.quatador.mobile.client.android.abu.bus.dashboard.MainActivity

/**
 * One link of the chain that MainActivity runs its intent through. A handler either consumes the
 * intent or passes it on to the next one; the last handler has no next, so an intent nobody
 * handles is dropped there.
 */
abstract class IntentHandler(private val nextHandler: IntentHandler?) {

    abstract fun handleIntent(intent: Intent, activity: MainActivity)

    protected fun handleNext(intent: Intent, activity: MainActivity) {
        nextHandler?.handleIntent(intent, activity)
    }

    /**
     * False for an intent without data; otherwise whatever the check says about its URI.
     */
    protected fun handleIfUriMatches(intent: Intent, activity: MainActivity, check: (Uri) -> Boolean): Boolean {
        val uri = intent.data ?: return false
        return check(uri)
    }
}
