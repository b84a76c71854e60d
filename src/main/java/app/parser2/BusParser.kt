package app.parser2

import app.extensions.getDoubleAttributeOrDefault
import app.extensions.getIntAttribute
import app.extensions.getStringAttribute
import app.transit.Bus
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

class BusParser : DefaultHandler() {
    /**
     * Each <b> element replaces the previous one, so this holds only the last bus. It stays null
     * if none appeared.
     */
    var bus: Bus? = null
        private set

    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
        if (qName == "b") {
            // The three unnamed arguments fill the constructor's second to fourth parameters by
            // position. Missing coordinates become 0.0.
            bus = Bus(
                bid = getStringAttribute(attributes, "bid", ""),
                null,
                null,
                false,
                key = getIntAttribute(attributes, "key", -1),
                rid = getIntAttribute(attributes, "rid", -1),
                rzh = getStringAttribute(attributes, "rzh", ""),
                pid = getIntAttribute(attributes, "pid", -1),
                pzh = getStringAttribute(attributes, "pzh", ""),
                sid = getIntAttribute(attributes, "sid", -1),
                szh = getStringAttribute(attributes, "szh", ""),
                lon = getDoubleAttributeOrDefault(attributes, "lon", 0.0),
                lat = getDoubleAttributeOrDefault(attributes, "lat", 0.0),
            )
        }
    }
}
