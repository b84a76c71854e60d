package app.settings

/**
 * Texts of the transit data as they are shown.
 */
object TextFormatter {

    /**
     * The provider of a route or stop, without the blanks the data may carry around it.
     */
    fun formatProvider(provider: String): String = provider.trim()
}
