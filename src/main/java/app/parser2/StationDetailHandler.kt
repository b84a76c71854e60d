/*
 * Collects arrival estimates from e elements, keyed by id, each with the bus records listed in b
 * elements. An opening e stores its attributes in fields, and b elements add buses to a shared
 * list. The closing e builds an Estimation from those fields and that list, clears the list and
 * puts the result in details.
 */
package app.parser2

import android.util.SparseArray
import app.extensions.getDoubleAttribute
import app.extensions.getIntAttribute
import app.extensions.getStringAttribute
import app.transit.Bus
import app.transit.CrowdingLevel
import estimation.Estimation
import org.xml.sax.Attributes
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

class StationDetailHandler : DefaultHandler() {

    private var md5: String = ""

    /**
     * Hold the attributes of the most recent e element until its closing tag; missing numbers
     * default to -1 and missing text defaults to an empty string.
     */
    private var id: Int = -1
    private var sec: Int = -1
    private var msg: String = ""

    private var status: CrowdingLevel = CrowdingLevel.Normal
    private var lon: Double = 0.0
    private var lat: Double = 0.0
    private var time: String = ""

    /**
     * Buses gathered since the last closing e; a b element that comes before the first e is
     * attached to the first e that closes.
     */
    private val carriages: MutableList<Bus> = ArrayList()
    val details = SparseArray<Estimation>()

    @Throws(SAXException::class)
    override fun startElement(
        uri: String,
        localName: String,
        qName: String,
        attributes: Attributes
    ) {
        when (qName) {
            "r" -> {
                // <root>
                // <r md5="百日紅">
                md5 = getStringAttribute(attributes, "md5", "")
            }
            "e" -> {
                // <e id="1" sec="300" msg="低地板電動公車" buf="Normal" lon="121.02152900" lat="24.98672930" t="08:41" />
                id = getIntAttribute(attributes, "id", -1)
                sec = getIntAttribute(attributes, "sec", -1)
                msg = getStringAttribute(attributes, "msg", "")
                status = CrowdingLevel.create(getStringAttribute(attributes, "buf", ""))
                lon = getDoubleAttribute(attributes, "lon")
                lat = getDoubleAttribute(attributes, "lat")
                time = getStringAttribute(attributes, "t", "")
            }
            "b" -> {
                // <b id="1234-TI" type="0" note="0" full="0"/>
                val bus = Bus(
                    busId = getStringAttribute(attributes, "id", ""),
                    busType = Bus.BusType.fromCode(getIntAttribute(attributes, "type", 0)),
                    busNote = Bus.BusNote.fromCode(getIntAttribute(attributes, "note", 0)),
                    busFull = getIntAttribute(attributes, "full", 0) == 1,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    0.0,
                    0.0
                )
                // Buses keep document order until the closing e; the type and note codes default
                // to 0, and full is true only when the attribute equals 1.
                carriages.add(bus)
            }
        }
    }

    @Throws(SAXException::class)
    override fun endElement(uri: String, localName: String, qName: String) {
        if (qName == "e") {
            val estimation = Estimation(
                routeKey = id,
                seconds = sec,
                message = msg,
                status = status,
                buses = carriages.toList(),
                stopLatitude = lat,
                stopLongitude = lon,
                updateAt = time
            )
            // The buses were already copied into the estimation by toList, so the next e starts
            // with an empty list.
            carriages.clear()

            // SparseArray.put replaces any earlier entry with the same key, so when two e elements
            // share an id only the later one is kept; every e with a missing id shares the key -1.
            details.put(id, estimation)
        }
    }
}
