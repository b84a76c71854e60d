package privacy

// Lightweight callback interface (no external dependencies)
interface SimpleCallback {
    /**
     * Takes no arguments and returns nothing. It is registered through
     * ConsentManager2.setCallback.
     */
    fun run()
}
