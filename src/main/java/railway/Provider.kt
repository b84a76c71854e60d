package railway

/**
 * One <provider> (operator) of the station index.
 */
data class Provider(
    val id: String,
    val name: String
)
