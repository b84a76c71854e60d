package privacy

import android.content.Context

internal object DeviceIdentifiers {

    /**
     * True when the account's cached consent record is in a US or CCPA jurisdiction; its
     * dashboard and selling links then go to the guce host.
     */
    fun usesGuceHost(context: Context, account: PrivacyAccount?): Boolean {
        return ConsentManager.getInstanceChecked(context)
            .getConsentState(PrivacyPrefs.getGuidOrDevice(account)).isCcpaJurisdiction
    }
}
