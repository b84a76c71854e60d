/*
 * Loads station records from "station" elements into two lookup maps, one keyed by the id
 * attribute and one by the zh attribute. Both maps point at the same record object.
 */
package app.parser2

import app.extensions.getBooleanAttribute
import app.extensions.getDoubleAttributeOr
import app.extensions.getStringAttribute
import app.transit.StationRecord
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

class StationIndexParser : DefaultHandler() {

    val stationsById = HashMap<String, StationRecord>()
    val stationsByName = HashMap<String, StationRecord>()

    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
        if (qName == "station") {
            val record = StationRecord()

            record.sid = getStringAttribute(attributes, "id", "")
            record.nameZh = getStringAttribute(attributes, "zh", "")
            record.nameEn = getStringAttribute(attributes, "en", "")
            record.lon = getDoubleAttributeOr(attributes, "lon", 0.0)
            record.lat = getDoubleAttributeOr(attributes, "lat", 0.0)
            record.datas = getStringAttribute(attributes, "datas", "")
            record.disableInfoPage =
                getBooleanAttribute(attributes, "disable-info-page", false)

            // A repeated id or zh value overwrites the earlier record in that map only. Stations
            // with the attribute missing all collide under the empty-string key, and the last of
            // them wins.
            stationsById[record.sid] = record
            stationsByName[record.nameZh] = record
        }
    }
}
