package analytics

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.comscore.Analytics
import com.comscore.Configuration
import privacy.ConsentChangeListener
import privacy.ConsentManager
import privacy.ConsentManager2
import privacy.ConsentRecord

/**
 * Relays the user's consent to comScore.
 */
class ComscoreBridge(private val context: Context) : ConsentChangeListener {

    companion object ComscoreBridgeCompanion{
        const val IAB_PARSED_PURPOSE_CONSENTS_KEY: String = "iabParsedPurposeConsents"
        const val IAB_PARSED_VENDOR_CONSENTS_KEY: String = "iabParsedVendorConsents"

    }

    private val notAvailableMessage: String = "comScore_publisherConfig_not_available"

    /**
     * Registers itself on construction, so each instance receives consent changes for as long as
     * the manager holds it.
     */
    init {
        getPrivacyTrapsManager2(context).addListener(this)
    }

    override fun onConsentChanged(consentRecord: ConsentRecord?) {
        updateConsent(consentRecord)
    }

    /**
     * Returns the comScore configuration.
     */
    val configuration: Configuration
        get() = Analytics.getConfiguration()

    val consentValue: String
        /**
         * Returns the value that Comscore needs: "0" for no consent, "1" for consent, and an empty string when no decision applies.
         */
        get() {
            // No record or an empty record gives "0". If hasConsentRecord is true, IAB consent is
            // required for "1". Otherwise the result is "" unless the jurisdiction is CCPA or US,
            // "0" if sale of information is opted out, and "" unless sellPersonalInformation is
            // optedIn.
            val consentRecord = getConsentData()
            var consentValue = "0"
            if (consentRecord != null && !consentRecord.isEmpty()) {
                if (!hasConsentRecord) {
                    if (!isCcpaJurisdiction(consentRecord)) {
                        return ""
                    }
                    if (isConsentDeferred()) {
                        return consentValue
                    }
                    if (!consentRecord.containsKey("sellPersonalInformation")
                        || !consentRecord["sellPersonalInformation"].equals("optedIn", ignoreCase = true)
                    ) {
                        //user has not opted in via CCPA
                        return ""
                    }
                } else if (!ConsentChecker.hasIabConsent(consentRecord)) {
                    return consentValue
                }
                consentValue = "1"
            }
            return consentValue
        }

    fun getConsentData(): Map<String, String>? {
        return getPrivacyTrapsManager2(context)
            .consentRecord
            .recordMap
    }

    /**
     * Returns the consent manager for the given context.
     */
    fun getPrivacyTrapsManager2(context: Context): ConsentManager2 {
        return ConsentManager.getInstance(context)
    }

    /**
     * Returns true if the current consent record is in a GDPR jurisdiction.
     */
    val hasConsentRecord: Boolean
        get() {
            return getPrivacyTrapsManager2(context)
                .consentRecord
                .isGdprJurisdiction
        }

    fun isConsentDeferred(): Boolean {
        return getPrivacyTrapsManager2(context)
            .consentRecord
            .isSellInfoOptedOut
    }

    //returns true if the record's jurisdiction type is CCPA or US
    @VisibleForTesting
    fun isCcpaJurisdiction(record: Map<String, String>?): Boolean {
        // Jurisdiction matching ignores case, so "ccpa" and "us" also count.
        return (null != record
                && record.containsKey("jurisdictionType")
                && (record.get("jurisdictionType").equals("CCPA", ignoreCase = true)
                || record.get("jurisdictionType").equals("US", ignoreCase = true)))
    }

    @VisibleForTesting
    fun sendConsentToComscore(consentRecord: ConsentRecord?) {
        // Until comScore has started, no consent is sent and the given record is dropped; at most,
        // a start is requested.
        if (!OathAnalytics.comscoreStarted) {
            //only requeue if Comscore is supposed to start
            if (OathAnalytics.comscoreEnabled) {
                if (OathAnalytics.isReady()) {
                    OathAnalytics.startComscoreAsync()
                }
            }
            return
        }
        val publisherConfiguration =
            configuration.getPublisherConfiguration("COMSCORE_PUBLISHER_ID") //configuration can be modified here with the consent info

        if (publisherConfiguration != null) {
            // A null argument forces "0". Otherwise the value is recomputed from the manager's
            // current record, not from the argument.
            val consentValue = if (consentRecord != null) consentValue else "0"

            val consentDataMap = HashMap<String, String>()
            consentDataMap.put("cs_ucfr", consentValue)
            // Added as a persistent label, cs_ucfr stays on later comScore events, and the hidden
            // event then reports the change.
            publisherConfiguration.addPersistentLabels(consentDataMap)

            Analytics.notifyHiddenEvent() //for consent change
        } else {
            // A missing publisher configuration is reported as a user event with sampling enabled.
            OathAnalytics2.trackUserEvent(notAvailableMessage, null, false)
        }
    }

    /**
     * Updates the consent data sent to comScore.
     *
     * @param consentRecord The new consent record.
     */
    fun updateConsent(consentRecord: ConsentRecord?) {
        sendConsentToComscore(consentRecord)
    }
}
