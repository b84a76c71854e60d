package privacy

/**
 * Listener that receives the current [ConsentRecord] when an account's consent changes.
 */
interface ConsentChangeListener : AccountConsentListener {

    /**
     * Called with the current consent record.
     */
    fun onConsentChanged(record : ConsentRecord?)
}
