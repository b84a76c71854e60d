/*
 * Sends install-related parameters to a list of trackers. The constructor stores its arguments and
 * sends two default params at once on the calling thread. It then hands partner-manager setup and
 * applyPartnerData to either the main looper or a new background thread. The partner manager lives
 * in the companion, so every instance shares it. The background work locks on the companion
 * object, so setup and apply from several instances never interleave.
 */
package analytics

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.yahoo.mobile.client.share.logging.Log
import app.partner.PartnerManager

class PartnerInitializer {

    val listeners: List<Tracker>?
    val environment: SnoopyTracker.Environment2
    val logLevel: SnoopyTracker.LogLevel

    companion object {
        /**
         * Shared across instances; it stays null, or keeps its earlier value, when getOrCreate
         * throws.
         */
        private var partnerManager: PartnerManager? = null
    }

    @JvmOverloads
    constructor(context: Context, listeners: List<Tracker>?, environment: SnoopyTracker.Environment2, logLevel: SnoopyTracker.LogLevel, fromMainThread: Boolean = false) {
        this.listeners = listeners
        this.environment = environment
        this.logLevel = logLevel

        // Runs asynchronously, so the constructor returns and sends the default params without
        // waiting for it.
        val runnable = object: Runnable {
            override fun run() {
                synchronized(PartnerInitializer) {
                    initPartnerManager(context, this@PartnerInitializer.logLevel)
                    applyPartnerData()
                }
            }
        }
        if(fromMainThread) {
            Handler(Looper.getMainLooper()).post(runnable)
        }
        else {
            Thread(runnable, "YInitPartnerSDK").start()
        }

        sendDefaultParams()
    }

    private fun initPartnerManager(context: Context, logLevel: SnoopyTracker.LogLevel) {
        try {
            partnerManager = PartnerManager.getOrCreate(context, LogLevel.fromValue(logLevel))
        } catch (exception: Exception) {
            Log.error("\$NPYEnvironment", "Error while initializing the Partner Manager. Default to no partner.")
        }
    }

    private fun sendParam(key: String, value: String) {
        listeners?.forEach {
            it.recordScreen(key, value)
        }
    }

    private fun sendDefaultParams() {
        // Environment2 prints its label, so PRODUCTION is sent as "prod".
        sendParam("at", environment.toString())
        sendParam("snsdkver", "9.2.0")
    }

    fun applyPartnerData() {
        // important to note that this code is used in multi threaded environment
        partnerManager?.let{
            // The partner id is sent only for a partner install or an OEM (pre-)install. A blank
            // referrer is skipped.
            if (it.isPartnerInstalled || it.isPreInstalled) {
                it.partnerId?.let {
                    sendParam("prtr", it)
                }
            }

            it.installReferrer?.let {
                if (!it.isBlank()){
                    sendParam("referrer", it)
                }
            }

        }
    }
}
