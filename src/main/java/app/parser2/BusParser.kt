/*
 * Reads a bus record out of a SAX parse. Each "b" element yields a new Bus built from its
 * attributes, and the result is read from the bus property after parsing. Missing attributes fall
 * back to -1 for numbers, an empty string for names and 0.0 for coordinates.
 */
package app.parser2

import app.extensions.getDoubleAttributeOr
import app.extensions.getIntAttribute
import app.extensions.getStringAttribute
import app.transit.Bus
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

class BusParser : DefaultHandler() {
    /**
     * Stays null until a "b" element is met. If the document holds several, each one replaces the
     * previous, so only the last is kept.
     */
    var bus: Bus? = null
        private set

    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
        if (qName == "b") {
            // The three positional arguments after busId are fixed values and are never taken from
            // the XML.
            bus = Bus(
                busId = getStringAttribute(attributes, "bid", ""),
                null,
                null,
                false,
                routeKey = getIntAttribute(attributes, "key", -1),
                routeId = getIntAttribute(attributes, "rid", -1),
                routeName = getStringAttribute(attributes, "rzh", ""),
                pathId = getIntAttribute(attributes, "pid", -1),
                pathName = getStringAttribute(attributes, "pzh", ""),
                stopId = getIntAttribute(attributes, "sid", -1),
                stopName = getStringAttribute(attributes, "szh", ""),
                lon = getDoubleAttributeOr(attributes, "lon", 0.0),
                lat = getDoubleAttributeOr(attributes, "lat", 0.0),
            )
        }
    }
}
