package analytics

/**
 * Provides access to the user's consent state as recorded on the device.
 */
class ConsentChecker {
    companion object ConsentCheckerCompanion{
        private val MIN_IAB_LENGTH = 5

        /**
         * Checks the IAB purpose and vendor consents recorded on the device.
         *
         * @param data The consent data required to make a determination
         * @return True if the checked consent digits are all set, false otherwise.
         */
        fun hasIabConsent(data: Map<String, String>?): Boolean {
            // Starts true and is cleared by any failed check, so only data passing every check
            // returns true.
            var result = true
            // Null data, or data missing either parsed key, means no consent.
            if (null == data
                    || !data.containsKey(ComscoreBridge.IAB_PARSED_PURPOSE_CONSENTS_KEY)
                    || !data.containsKey(ComscoreBridge.IAB_PARSED_VENDOR_CONSENTS_KEY)) {
                result = false
            } else if (data.get(ComscoreBridge.IAB_PARSED_PURPOSE_CONSENTS_KEY)!!.length < MIN_IAB_LENGTH
                        || data.get(ComscoreBridge.IAB_PARSED_VENDOR_CONSENTS_KEY)!!.length < 77) {
                //if the IAB values are too short, we do not have consent
                result = false
            } else {
                // Only index 0 and index 4 of the purpose string and index 76 of the vendor string
                // are read. The length checks above (at least 5 and at least 77 characters) keep
                // these indices in range.
                val purposeConsentWings = Character.getNumericValue(data.get(ComscoreBridge.IAB_PARSED_PURPOSE_CONSENTS_KEY)!![0])
                // getNumericValue gives -1 for non-digits and values of 2 or more for other digits
                // and letters, so this keeps only '0' or '1'.
                if (purposeConsentWings < 0 || purposeConsentWings > 1) {
                    //each checked digit must be 0 or 1
                    result = false
                } else {
                    val purposeConsentBody = Character.getNumericValue(data.get(ComscoreBridge.IAB_PARSED_PURPOSE_CONSENTS_KEY)!![4])
                    if (purposeConsentBody < 0 || purposeConsentBody > 1) {
                        result = false
                    } else {
                        val vendorConsent538Status = Character.getNumericValue(data.get(ComscoreBridge.IAB_PARSED_VENDOR_CONSENTS_KEY)!![76])
                        // Once all three digits are 0 or 1, the bitwise AND is 1 only when every
                        // digit is 1. For example, 1, 1, 0 gives 0, which means no consent.
                        if (vendorConsent538Status < 0 || vendorConsent538Status > 1) {
                            result = false
                        } else if (0 == vendorConsent538Status.and(purposeConsentWings.and(purposeConsentBody))) {
                            result = false
                        }
                    }
                }
            }

            return result
        }
    }
}
