package privacy

/**
 * Values a privacy request carries into its params and log events.
 */
interface LogKeys {
    /**
     * Package name of the integrating application.
     */
    val packageName: String
}
