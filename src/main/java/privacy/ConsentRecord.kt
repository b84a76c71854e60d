package privacy

/**
 * Every accessor treats a missing key as null or false, never as an error.
 */
class ConsentRecord(

    /**
     * The raw consent string.
     */
    private val consentString: String?,
    /**
     * A map containing the consent-related data.
     * The following fields are read by this class:
     * - `iab`
     * - `iabCCPA`
     * - `state`
     * - `isGDPRJurisdiction`: compared against `"true"`
     * - `sellPersonalInformation`: compared against `"optedOut"`
     * - `jurisdictionType`: compared against `"US"` and `"CCPA"`
     */
    private val consentRecordMap: Map<String, String>
) {

    fun getIab(): String? {
        return if (consentRecordMap.containsKey("iab")) consentRecordMap["iab"] else null
    }

    fun getIabCcpa(): String? {
        return if (consentRecordMap.containsKey("iabCCPA")) consentRecordMap["iabCCPA"] else null
    }

    fun getState(): String? {
        return if (consentRecordMap.containsKey("state")) consentRecordMap["state"] else null
    }

    fun isGdprJurisdiction(): Boolean
    {
        return if (consentRecordMap.containsKey("isGDPRJurisdiction")) {
            // The match ignores case, so "TRUE" also counts. Any other value gives false.
            consentRecordMap["isGDPRJurisdiction"].equals("true", ignoreCase = true)
        } else false

    }

    fun isSellInfoOptedOut(): Boolean {
        return if (consentRecordMap.containsKey("sellPersonalInformation")) {
            consentRecordMap["sellPersonalInformation"].equals(
                "optedOut",
                ignoreCase = true
            )
        } else false

    }

    fun isCcpaJurisdiction(): Boolean {
        if (consentRecordMap.containsKey("jurisdictionType")) {
            val jurisdictionType = consentRecordMap["jurisdictionType"]
            // Both "CCPA" and "US" count as CCPA jurisdiction, ignoring case.
            return jurisdictionType.equals("CCPA", ignoreCase = true) || jurisdictionType.equals("US", ignoreCase = true)
        }
        return false
    }


    /**
     * Returns the map held by this record itself. No copy is made here.
     */
    fun getRecordMap(): Map<String, String> {
        return consentRecordMap
    }

    companion object
}
