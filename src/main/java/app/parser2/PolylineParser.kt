/*
 * Collects the route outlines from "line" elements. Each outline pairs a path number with points
 * decoded by PolyUtil from the encoded polyline in the coords attribute.
 */
package app.parser2

import app.extensions.getIntAttribute
import app.extensions.getStringAttribute
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.PolyUtil
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

class PolylineParser : DefaultHandler() {

    private val pathList = mutableListOf<PathPolyline>()
    /**
     * Returns a copy, so callers cannot change the parser's own list.
     */
    val paths: List<PathPolyline> get() = pathList.toList()

    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
        if (qName == "line") {
            // A missing path attribute is given the value 0 here.
            val path = getIntAttribute(attributes, "path", 0)
            val coords = PolyUtil.decode(getStringAttribute(attributes, "coords", ""))
            pathList.add(PathPolyline(path, coords))
        }
    }

    data class PathPolyline(
        val path: Int,
        val coords: List<LatLng>
    )
}
