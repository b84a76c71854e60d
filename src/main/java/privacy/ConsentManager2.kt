package privacy

import android.net.Uri
import android.os.Handler
import androidx.annotation.RestrictTo
import androidx.annotation.WorkerThread
import java.lang.ref.WeakReference

/**
 * Every consent query and change takes the PrivacyAccount it applies to. Consent data and the
 * record are read without one.
 */
interface ConsentManager2 {
    /**
     * Sets a callback together with an optional reference to a [Handler].
     */
    fun setCallback(callback: SimpleCallback, inMain: WeakReference<Handler>?)

    /**
     * Indicates whether the `ConsentManager2` is ready.
     */
    fun isReady(): Boolean

    /**
     * Indicates whether consent is still pending for the account.
     */
    fun isConsentPending(account: PrivacyAccount?): Boolean

    /**
     * Returns the user's current consent state.
     *
     * @return Consent Status
     */
    fun hasConsent(account: PrivacyAccount?): Boolean

    /**
     * Returns the user's current consent state for the provided consent type.
     *
     * @param consentType The type of consent to check.
     * @return `Boolean` indicating consent status.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun hasConsentFor(account: PrivacyAccount?, consentType: String?): Boolean


    @WorkerThread
    fun syncWithServer(account: PrivacyAccount?)

    /**
     * Set the user's consent state.
     *
     * @param consent A boolean representing whether the user is consented.
     */
    fun setConsent(account: PrivacyAccount?, consent: Boolean)

    /**
     * Gets all consent data.
     *
     * @return The consent data.
     */
    fun getAllConsentData(): Map<String, String>

    /**
     * Gets the current consent record.
     *
     * @return The consent record.
     */
    val consentRecord: ConsentRecord

    /**
     * Updates the consent.
     *
     * @param contextData A [Map] with context values.
     * @param account The assigned [PrivacyAccount].
     */
    fun updateConsent(account: PrivacyAccount?, contextData: Map<String, String>)

    /**
     * Sets the language.
     *
     * @param lang The language.
     */
    fun setLanguage(lang: String)


    /**
     * Accepts any AccountConsentListener, including ConsentUpdateListener and
     * ConsentChangeListener.
     */
    fun addListener(listener: AccountConsentListener)

    /**
     * The result is delivered through callback rather than returned.
     */
    fun requestConsent(account: PrivacyAccount?, consentData: Map<String, String>, callback: ResultCallback2)

    /**
     * Clears the consent data.
     *
     * @param account The [PrivacyAccount].
     */
    fun clearConsent(account: PrivacyAccount?)

    fun refreshConsent(account: PrivacyAccount?)


    /**
     * Restricted to the library group, like hasConsentFor.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun isGdprConsentNeeded(account: PrivacyAccount?): Boolean

    fun isCcpaApplicable(account: PrivacyAccount?): Boolean


    /**
     * Returns a Uri for the given account.
     */
    fun getPrivacyUri(account: PrivacyAccount?): Uri?
}
