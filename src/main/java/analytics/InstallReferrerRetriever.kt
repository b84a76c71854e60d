package analytics

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.annotation.VisibleForTesting
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails

/**
 * Fetches the install referrer until one is stored. After a non-blank referrer is saved in shared
 * preferences, start() does nothing.
 */
class InstallReferrerRetriever {

    private var installReferrerClient: InstallReferrerClient? = null


    companion object InstallReferrerRetrieverCompanion{
        private const val TAG = "InstallReferrerRetriever"
    }

    /**
     * The logic to process install referrer's response when it becomes available. Deliberately left as non-private for testability.
     *
     * @param context
     * The current context.
     * @param responseCode
     * The response code for step 2 of install referrer API call.
     */
    @VisibleForTesting
    fun onInstallReferrerResponse(context: Context, responseCode: Int) {
        // Any code other than OK goes to onSetupFailed, which only logs and disconnects; nothing
        // here retries.
        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
            try {
                // The client reference may already be cleared, in which case nothing is read but
                // the finally block still runs.
                val client = installReferrerClient
                if (client != null) {
                    val response = client.getInstallReferrer()
                    handleReferrerResponse(context, response)
                }
            } catch (e: Exception) {
                // If for some reason an exception is thrown when getting the
                // referrer only log the event and then do nothing
                val errorParams = HashMap<String, Any?>()
                errorParams["error_message"] = e.getLocalizedMessage()
                // Sampling is turned back on for this failure event, overriding the ignoreSampling
                // default from create().
                var evt = AnalyticsEvent2.create().setIgnoreSampling(false).setSource("oathanalytics_android")
                    .setCustomParams(errorParams)
                OathAnalytics2.trackEvent(
                    "analytics_install_referrer_not_available",
                    EventType.STANDARD,
                    EventTrigger.UNCATEGORIZED,
                    evt
                )
            } finally {
                // Runs whether or not reading the referrer threw, so every OK response ends with a
                // disconnect attempt.
                disconnectClient()
            }
        } else {
            onSetupFailed(responseCode)
        }
    }

    /**
     * Create and return the InstallReferrerClient instance. Deliberately left as non-private for testability.
     */
    @VisibleForTesting
    fun createClient(context: Context): InstallReferrerClient {
        return InstallReferrerClient.newBuilder(context).build()
    }

    /**
     * Start the install referrer retriever by issuing the appropriate API call.
     *
     * @param context
     * The context to use when interacting with the API client.
     */
    fun start(context: Context?) {
        if (context != null) {
            // Skips connecting entirely once a referrer is stored, so later starts make no API
            // calls.
            if (!hasStoredReferrer(context)) {
                installReferrerClient = createClient(context);
                if (installReferrerClient != null) {
                    try {
                        // The setup result arrives later through this listener. The disconnect
                        // callback is empty, so a dropped service connection is not
                        // re-established.
                        installReferrerClient!!.startConnection(object: InstallReferrerStateListener {
                            override fun onInstallReferrerServiceDisconnected() { }
                            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                                onInstallReferrerResponse(context, responseCode)
                            }
                        })
                    } catch (e: SecurityException) {
                        // A SecurityException from startConnection is reported as the same
                        // not-available event, with sampling left ignored as create() sets it.
                        var evt = AnalyticsEvent2.create().setSource("oathanalytics_android")
                        OathAnalytics2.trackEvent(
                            "analytics_install_referrer_not_available",
                            EventType.STANDARD,
                            EventTrigger.UNCATEGORIZED,
                            evt
                        )
                    }
                }
            }
        }
    }

    /**
     * The logic to process install referrer's setup failure: logs a warning and disconnects the client.
     */
    @SuppressLint("LongLogTag")
    private fun onSetupFailed(responseCode: Int) {
        Log.w(TAG, "Install referrer setup failed with response:" + responseCode)
        disconnectClient()
    }

    /**
     * Disconnect from the client and clear the reference to it.
     */
    private fun disconnectClient() {
        // endConnection and clearing the reference happen only when the client reports ready;
        // otherwise the reference is kept.
        if (installReferrerClient != null && installReferrerClient!!.isReady()) {
            installReferrerClient!!.endConnection()
            installReferrerClient = null
        }
    }

    /**
     * Handle the response to the install referrer API call.
     *
     * @param context
     * The context to use.
     * @param response
     * The response.
     */
    private fun handleReferrerResponse(context: Context, response: ReferrerDetails) {
        val referrerUrl = response.getInstallReferrer()
        // Null or blank referrers are neither stored nor broadcast, so the next start() queries
        // the API again.
        if (referrerUrl != null && !referrerUrl.isBlank()) {
            storeReferrer(context, referrerUrl)

            // Notify any listeners that the referrer has been retrieved.
            val intent = Intent()
            intent.setAction("com.yahoo.mobile.client.android.snoopy.partner.INSTALL_REFERRER_RECEIVED")
            // LocalBroadcastManager delivers only to receivers registered in this app process.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

            // In addition to broadcasting the referrer set it as an attribute directly.
            OathAnalytics2.setAttribute("referrer", referrerUrl)
        }
    }

    /**
     * Determine if we already have a stored referrer.
     *
     * @param context
     * The context to use.
     * @return True if the referrer has already been retrieved, otherwise false.
     */
    private fun hasStoredReferrer(context: Context): Boolean {
        // Must use the same preference file and key as storeReferrer, or a stored referrer would
        // never be seen and the API would be queried on every start.
        val preferences = context.getApplicationContext().getSharedPreferences("com.yahoo.mobile.client.android.snoopy.partner", Context.MODE_PRIVATE)
        val referrerUrl = preferences.getString("INSTALL_REFERRER", null)
        return (referrerUrl != null && !referrerUrl.isBlank())
    }

    /**
     * Stores the referrer URL for later use.
     *
     * @param context
     * The context to use for all option access.
     * @param referrerUrl
     * The referrer URL to make available to the SDK for further use.
     */
    private fun storeReferrer(context: Context, referrerUrl: String) {
        val preferences = context.getApplicationContext().getSharedPreferences("com.yahoo.mobile.client.android.snoopy.partner", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putString("INSTALL_REFERRER", referrerUrl)
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so hasStoredReferrer sees the value immediately.
        editor.apply()
    }

}
