package app.providers

/**
 * One row of station_providers: an operator (railway, metro, bike) that a stop can transfer to.
 * url holds the row's logo column.
 */
data class ProviderInfo(
    val id: Int,
    val typeCode: Int,
    val chineseName: String,
    val name: String,
    val url: String
) {
    /**
     * The provider id, which is what a stop's transferInfo lists.
     */
    fun key(): Int = id
}
