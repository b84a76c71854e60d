package privacy

/**
 * Listener that receives the current [ConsentRecord] when consent changes.
 */
interface ConsentUpdateListener : AccountConsentListener {
    /**
     * Called with the current consent record.
     */
    fun onConsentChanged(record : ConsentRecord)
}
