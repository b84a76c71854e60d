/*
 * Converts a RegionDto to a Region, copying its stations into a list.
 */
package app.dto

import railway.Region
import railway.RegionDto

object RegionMapper {
    fun map(dto: RegionDto): Region = Region(dto.id, dto.name, dto.stations.toList())
}
