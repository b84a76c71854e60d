/*
 * Builds a list of Place2 entries from "location" elements during a SAX parse, attaching the
 * "route" elements that appear before each location closes. Each location is stored at its start
 * with no routes. Route elements gather in a shared buffer. When the location ends, the last entry
 * is replaced by a copy that carries those routes, and the buffer is emptied. A parse must run
 * before locations is read, because the list is created only in startDocument.
 */
package app.parser2

import app.extensions.getDoubleAttribute
import app.extensions.getIntAttribute
import app.extensions.getStringAttribute
import app.transit.Place2
import app.transit.Route
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

class LocationParser : DefaultHandler() {

    /**
     * This is lateinit, so reading locations before startDocument has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _locationsList: MutableList<Place2>
    private val routes = mutableListOf<Route>()
    val locations: List<Place2>
        get() = _locationsList.toList()

    override fun endElement(uri: String?, localName: String?, qName: String?) {
        if (qName == "location") {

            // update last location with routes
            _locationsList.lastOrNull()?.let {
                // The entry is replaced rather than changed in place because copy returns a new
                // Place2. toList takes a snapshot, so the clear below does not empty the routes
                // just stored.
                _locationsList[_locationsList.lastIndex] = it.copy(routes = routes.toList())
            }

            // finally, clear routes
            routes.clear()
        }
    }

    override fun startDocument() {
        // Every parse starts from a fresh list, so entries from an earlier parse on the same
        // handler do not carry over.
        _locationsList = mutableListOf()
    }

    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
        if (qName == "location") {
            _locationsList.add(
                Place2(
                    getStringAttribute(attributes, "name", ""),
                    getDoubleAttribute(attributes, "lat"),
                    getDoubleAttribute(attributes, "lon"),
                    emptyList(),
                    emptyList(),
                )
            )
        } else if (qName == "route") {
            // Only routeKey and routeName come from the XML. The other fields are filled with
            // fixed values.
            routes.add(
                Route(
                    "",
                    "",
                    getIntAttribute(attributes, "routeKey", -1),
                    -1,
                    getStringAttribute(attributes, "routeName", ""),
                    "",
                    "",
                    0,
                )
            )
        }
    }
}
