package analytics

import com.yahoo.mobile.client.share.logging.Log

internal object StartupCallback: X9.e_2.b_2 {
    override fun onCompleted(status: Int) {
        // Only status 0 is logged; other statuses are ignored.
        if (status == 0) {
            Log.debug("YSNYI13NUtil", "YI13N started successfully")
        }
    }
}
