/*
 * Groups the parsed railway station index; every field defaults to empty.
 */
package railway

data class RailwayData(
    val typeMap: Map<String, TypeInfo> = emptyMap(),
    val regionList: List<Region> = emptyList(),
    val stationList: List<Station> = emptyList()
)
