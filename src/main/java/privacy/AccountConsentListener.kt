package privacy

/**
 * Common type of the listeners ConsentManager2.addListener accepts: ConsentUpdateListener and
 * ConsentChangeListener.
 */
interface AccountConsentListener
