/*
 * Turns "station" elements into BikeStation values during a SAX parse. For each station it derives
 * an availability count and a short time label. The formatters belong to each parser instance and
 * use the default locale.
 */
package app.parser2

import app.extensions.getDoubleAttribute
import app.extensions.getIntAttribute
import app.extensions.getStringAttribute
import app.transit.BikeStation
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

class StationParser : DefaultHandler() {

    private val stationList = mutableListOf<BikeStation>()
    val stations: List<BikeStation> get() = stationList

    private val timeFormatIn = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
    private val timeFormatOut = SimpleDateFormat("HH:mm", Locale.getDefault())

    override fun startElement(uri: String?, localName: String?, qName: String, attributes: Attributes?) {
        if (qName == "station") {
            val id = getIntAttribute(attributes, "id", -1)
            val name = getStringAttribute(attributes, "name", "")
            val nameEn = getStringAttribute(attributes, "nameEn", "")
            val lat = getDoubleAttribute(attributes, "lat")
            val lon = getDoubleAttribute(attributes, "lon")
            // Only the exact value "1" counts as open. A missing attribute is treated as "1", so
            // such a station is open.
            val open = getStringAttribute(attributes, "open", "1") == "1"
            val total = getIntAttribute(attributes, "total", -1)
            val occupied = getIntAttribute(attributes, "occupied", -1)
            // Derived rather than read from the XML. For example, total 20 with occupied 15 gives
            // 5.
            val available = total - occupied
            // Parses the fourteen-digit stamp and keeps only the hour and minute, so a value
            // ending in 083000 becomes 08:30. A missing or unparseable stamp throws
            // ParseException, which becomes an empty label.
            val time = try {
                timeFormatOut.format(
                    timeFormatIn.parse(getStringAttribute(attributes, "time", ""))
                )
            } catch (e: ParseException) {
                ""
            }

            stationList.add(
                BikeStation(id, name, nameEn, open, total, occupied, lat, lon, time, available)
            )
        }
    }
}
