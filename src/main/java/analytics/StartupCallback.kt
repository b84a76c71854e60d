/*
 * Completion listener for the client's forced refresh; logs a debug line only when the status is
 * 0.
 */
package analytics

import i13n.I13nClient

import com.yahoo.mobile.client.share.logging.Log

internal object StartupCallback: I13nClient.CompletionListener {
    override fun onCompleted(status: Int) {
        if (status == 0) {
            Log.debug("YSNYI13NUtil", "YI13N started successfully")
        }
    }
}
