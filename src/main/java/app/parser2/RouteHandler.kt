/*
 * Reads one route description. The root element supplies a hash string, an r element defines the
 * route, each p element opens a path, and s elements add stops to the open path. Closing p
 * attaches the collected stops to a copy of the path and appends it to the path list; closing r
 * rebuilds route with that list. Elements must arrive in this order, because p and s read fields
 * of route.
 */
package app.parser2

import app.extensions.getDoubleAttribute
import app.extensions.getIntAttribute
import app.extensions.getStringAttribute
import app.transit.Path2
import app.transit.Route
import app.transit.Stop
import app.util.ListUtils
import org.xml.sax.Attributes
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

class RouteHandler : DefaultHandler() {

    companion object

    /**
     * Taken from the root element and stored in the Route built at the next r element; it stays
     * empty if r comes first.
     */
    private var md5: String = ""

    private var patterns: MutableList<Path2>? = null
    private var stops: MutableList<Stop>? = null
    /**
     * The path that is currently open; it is not cleared when p closes, and the next p replaces
     * it.
     */
    private var pattern: Path2? = null

    /**
     * Readable only after an r element has been parsed; reading it earlier, or a p element that
     * arrives before any r, throws UninitializedPropertyAccessException.
     */
    lateinit var route: Route
        private set

    override fun startElement(
        uri: String?,
        localName: String?,
        qName: String?,
        attributes: Attributes?
    ) {
        when (qName) {
            "root" -> {
//                <root md5="665d1df1580979a306c5c7b8cbb2f659">
                md5 = getStringAttribute(attributes, "md5", "")
            }
            "r" -> {
                // <r prov="TPE" key="1" id="11419" nm="承德幹線" desc="承德幹線" cate="正常公車" seq="1" />
                patterns = ArrayList()
                route = Route(
                    provider = getStringAttribute(attributes, "prov", ""),
                    hashMd5= md5,
                    routeKey = getIntAttribute(attributes, "key", -1),
                    routeId = getIntAttribute(attributes, "id", -1),
                    routeName = getStringAttribute(attributes, "nm", ""),
                    description = getStringAttribute(attributes, "desc", ""),
                    category = getStringAttribute(attributes, "cate", ""),
                    sequence = getIntAttribute(attributes, "seq", -1)
                )
            }
            "p" -> {
                // <p id="0" nm="往陽明大學" /></p>
                pattern = Path2(
                    routeKey = route.routeKey,
                    pathId = getIntAttribute(attributes, "id", -1),
                    pathName = getStringAttribute(attributes, "nm", "")
                )
                // Each path starts a new stop list, so stops do not carry over from one path to
                // the next.
                stops = ArrayList()
            }
            "s" -> {
                // An s element outside any path is skipped.
                val p = pattern ?: return
                // <s id="16011" seq="1" nm="劍潭站" lon="121.504194" lat="25.079783" />
                val stop = Stop(
                    provider = route.provider,
                    routeKey = route.routeKey,
                    routeName = route.routeName,
                    pathId = p.pathId,
                    pathName = p.pathName,
                    stopId = getIntAttribute(attributes, "id", -1),
                    stopName = getStringAttribute(attributes, "nm", ""),
                    sequence = getIntAttribute(attributes, "seq", -1),
                    lon = getDoubleAttribute(attributes, "lon"),
                    lat = getDoubleAttribute(attributes, "lat")
                )
                stops?.add(stop)
            }
        }
    }

    @Throws(SAXException::class)
    override fun endElement(uri: String?, localName: String?, qName: String?) {
        super.endElement(uri, localName, qName)
        // A later r element starts a new patterns list and overwrites route, so only the last
        // route in the document remains readable.
        when (qName) {
            "p" -> {
//                <p id="0" nm="往陽明大學" /></p>
                pattern?.let { p ->
                    patterns?.add(p.copy(stopList = ListUtils.copyList(stops ?: emptyList())))
                }
            }

            "r" -> {
//                <r prov="TPE" key="1" id="11419" nm="承德幹線" desc="承德幹線" cate="正常公車" seq="1" />
                route = route.copy(pathList = ListUtils.copyList(patterns ?: emptyList()))
            }
        }
    }
}
