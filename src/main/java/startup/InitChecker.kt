package startup

import android.content.Context
import com.google.android.gms.common.wrappers.InstantApps

object InitChecker {
    /**
     * True in an instant app, where the account manager refuses to start.
     */
    @JvmStatic
    fun shouldSkipInit(context: Context): Boolean = InstantApps.isInstantApp(context)
}
