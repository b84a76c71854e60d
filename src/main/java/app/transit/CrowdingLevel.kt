package app.transit

/**
 * Fare buffer-zone mark of a stop, read from the "buf" attribute of the estimation feed.
 */
enum class CrowdingLevel {
    Normal,
    BufferZoneStart,
    BufferZone,
    BufferZoneEnd,
    SingleBufferZone,
    Segmentation;

    companion object {
        fun create(value: String): CrowdingLevel {
            return entries.firstOrNull { it.name == value } ?: Normal
        }
    }
}
