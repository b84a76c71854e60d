/*
 * Builds a list of places from a SAX stream, one place for each location element, each holding the
 * stops nested inside it. startDocument must run first because it creates the list. startElement
 * appends a place with no stops and buffers stop records. endElement then swaps the last place for
 * a copy that holds the buffered stops and empties the buffer, so each location's stops stay with
 * it.
 */
package app.parser2

import app.extensions.getDoubleAttribute
import app.extensions.getIntAttribute
import app.extensions.getStringAttribute
import app.transit.Place2
import app.transit.Stop
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * Response structure.
 *
 * ```xml
 * <root>
 *   <locations targetLength="0">
 *     <location name="地點" lat="經緯度" lon="經緯度">
 *       <stop
 *           provider="providerId"
 *           routeKey="路線key"
 *           routeName="路線名"
 *           pathId="path識別id"
 *           pathName="path識別名字"
 *           stopId="站牌id"
 *           stopName="站牌名稱"
 *           lon="GIS_X經緯度"
 *           lat="GIS_Y經緯度"
 *       />
 *       ...
 *     </location>
 *   ...
 *   </locations>
 * </root>
 * ```
 */
class LocationHandler : DefaultHandler() {

    /**
     * Created in startDocument, so reading locations before parsing starts throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _locationsList: MutableList<Place2>
    val locations: List<Place2>
        get() = _locationsList.toList()

    /**
     * Buffer for the stops of the location that is currently open; startElement fills it and each
     * closing location tag drains it.
     */
    private val stops: MutableList<Stop> = ArrayList()

    override fun startDocument() {
        _locationsList = ArrayList()
    }

    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
        if (qName == "location") {
            val place = Place2(
                name = getStringAttribute(attributes, "name", ""),
                lat = getDoubleAttribute(attributes, "lat"),
                lon = getDoubleAttribute(attributes, "lon"),
                emptyList(),
                stops = emptyList()
            )
            _locationsList.add(place)
        } else if (qName == "stop") {
            // A stop that appears before any location is dropped.
            val location = _locationsList.lastOrNull() ?: return
            // The stop takes its coordinates from the enclosing location, not from its own lon and
            // lat attributes, and its sequence is always 0.
            val stop = Stop(
                provider = getStringAttribute(attributes, "provider", ""),
                routeKey = getIntAttribute(attributes, "routeKey", -1),
                routeName = getStringAttribute(attributes, "routeName", ""),
                pathId = getIntAttribute(attributes, "pathId", -1),
                pathName = getStringAttribute(attributes, "pathName", ""),
                stopId = getIntAttribute(attributes, "stopId", -1),
                stopName = getStringAttribute(attributes, "stopName", ""),
                sequence = 0,
                lon = location.lon,
                lat = location.lat
            )
            stops.add(stop)
        }
    }

    override fun endElement(uri: String?, localName: String?, qName: String?) {
        if (qName == "location") {
            // The last place is replaced rather than changed, because its stops can only be set
            // through copy; toList takes a snapshot so the clear below leaves the stored stops
            // intact.
            _locationsList.lastOrNull()?.let { lastLocation ->
                _locationsList[_locationsList.lastIndex] = lastLocation.copy(
                    stops = stops.toList()
                )
            }
            stops.clear()
        }
    }
}
