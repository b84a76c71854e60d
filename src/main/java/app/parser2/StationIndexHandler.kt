/*
 * Parses a station index of regions, providers, line types and stations into separate collections.
 * When the document ends, it links each region to the stations named in its id list. Regions and
 * stations keep document order. Providers and types are keyed by id, so a repeated id keeps the
 * last entry.
 */
package app.parser2

import android.graphics.Color
import app.extensions.getDoubleAttributeOr
import app.extensions.getIntAttribute
import app.extensions.getStringAttribute
import railway.RegionDto
import railway.Provider
import railway.Station
import railway.TypeInfo
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

class StationIndexHandler : DefaultHandler() {

    private val providers: HashMap<String, Provider> = HashMap()
    /**
     * Each read returns a copy of the map or list, but the objects inside are shared with the
     * handler.
     */
    val types: Map<String, TypeInfo>
        get() = _types.toMap()
    private val _types: HashMap<String, TypeInfo> = HashMap()

    val regions: List<RegionDto>
        get() = _regions.toList()
    private val _regions: MutableList<RegionDto> = ArrayList()
    val stations: List<Station>
        get() = _stations.toList()
    private val _stations: MutableList<Station> = ArrayList()

    override fun startElement(
        uri: String?,
        localName: String?,
        qName: String?,
        attributes: Attributes?
    ) {
        when (qName) {
            "region" -> {
//            <region regionId="12" name="台北市" stations="1@2@3@4@5@6@7@8@9@10@11@12@13@14@15" />
                val region = RegionDto(
                    id = getStringAttribute(attributes, "regionId", ""),
                    name = getStringAttribute(attributes, "name", ""),
                    stationIds = getStringAttribute(attributes, "stations", "")
                )
                // Here stationIds keeps the raw @-separated string; endDocument resolves it into
                // stations.
                _regions.add(region)
            }

            "provider" -> {
//            <provider providerId="TPE"   name="臺北捷運"/>
                val provider = Provider(
                    id = getStringAttribute(attributes, "providerId", ""),
                    name = getStringAttribute(attributes, "name", "")
                )
                providers[provider.id] = provider
            }

            "type" -> {
//            <type typeId="METRO&amp;TPE"           name="捷運"     color="#da1f34"/>
                val info = TypeInfo(
                    id = getStringAttribute(attributes, "typeId", ""),
                    name = getStringAttribute(attributes, "name", ""),
                    color = Color.parseColor(getStringAttribute(attributes, "color", ""))
                )
                // Color.parseColor throws IllegalArgumentException for a missing or malformed
                // color, and that exception leaves startElement.
                _types[info.id] = info
            }

            "station" -> {
//            <station stations="1" name="台北101/世貿" level="1" longitude="121.506702" latitude="25.010730" dir0="往 象山(經台北車站)、往 南港展覽館" dir1="往 淡水(經台北車站)、往 頂埔(經台電大樓)"    />
                val station = Station(
                    stationId = getStringAttribute(attributes, "stationId", ""),
                    name = getStringAttribute(attributes, "name", ""),
                    level = getIntAttribute(attributes, "level", 0),
                    longitude = getDoubleAttributeOr(attributes, "longitude", 0.0),
                    latitude = getDoubleAttributeOr(attributes, "latitude", 0.0),
                    direction0 = getStringAttribute(attributes, "dir0", ""),
                    direction1 = getStringAttribute(attributes, "dir1", "")
                )
                _stations.add(station)
            }
        }
    }

    override fun endDocument() {
        // This works because regions returns a new list over the same RegionDto objects, so adding
        // to region.stations changes the stored regions. For stations="1@2@3", the ids "1", "2"
        // and "3" are each looked up by stationId in order. An id with no matching station is
        // skipped, and an id that appears twice adds the same station twice.
        regions.forEach { region ->
            region.stationIds.split("@").toTypedArray().forEach { id ->
                stations.find { it.stationId == id }?.let {
                    region.stations.add(it)
                }
            }
        }
    }
}
