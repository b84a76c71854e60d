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

    val iab: String? get() {
        return if (consentRecordMap.containsKey("iab")) consentRecordMap["iab"] else null
    }

    val iabCcpa: String? get() {
        return if (consentRecordMap.containsKey("iabCCPA")) consentRecordMap["iabCCPA"] else null
    }

    val state: String? get() {
        return if (consentRecordMap.containsKey("state")) consentRecordMap["state"] else null
    }

    val isGdprJurisdiction: Boolean get()
    {
        return if (consentRecordMap.containsKey("isGDPRJurisdiction")) {
            // The match ignores case, so "TRUE" also counts. Any other value gives false.
            consentRecordMap["isGDPRJurisdiction"].equals("true", ignoreCase = true)
        } else false

    }

    val isSellInfoOptedOut: Boolean get() {
        return if (consentRecordMap.containsKey("sellPersonalInformation")) {
            consentRecordMap["sellPersonalInformation"].equals(
                "optedOut",
                ignoreCase = true
            )
        } else false

    }

    val isCcpaJurisdiction: Boolean get() {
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
    val recordMap: Map<String, String> get() {
        return consentRecordMap
    }

    companion object
}
