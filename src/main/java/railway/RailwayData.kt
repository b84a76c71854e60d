package railway

import app.model.Region2
import app.model.Station
import app.model.TypeInfo

/**
 * The all-empty defaults are the fallback value when station data cannot be read.
 */
data class RailwayData(
    val typeMap: Map<String, TypeInfo> = emptyMap(),
    val regionList: List<Region2> = emptyList(),
    val stationList: List<Station> = emptyList()
)
