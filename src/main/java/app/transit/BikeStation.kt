/*
 * Holds one bike station's open state, counts, position and English and Chinese names.
 */
package app.transit

data class BikeStation(
    val stationId: Int,
    val name: String,
    val nameEn: String,
    val isOpen: Boolean,
    val total: Int,
    val occupied: Int,
    val lat: Double,
    val lon: Double,
    val time: String,
    val free: Int,
) {
    fun getLocalizedName(isChinese: Boolean): String {
        // Uses the Chinese name whenever the English name is empty.
        return if (isChinese || nameEn.isEmpty()) name else nameEn
    }
}
