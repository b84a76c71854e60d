/*
 * Indexes routes by their integer key from "r" elements. Only provider, md5, key and name are read
 * from the XML.
 */
package app.parser2

import android.util.SparseArray
import app.extensions.getIntAttribute
import app.extensions.getStringAttribute
import app.transit.Route
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

class RouteIndexParser : DefaultHandler() {
    val routeIndex = SparseArray<Route>()

    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
        if (qName == "r") {
            val key = getIntAttribute(attributes, "key", -1)
            val provider = getStringAttribute(attributes, "provider", "")
            val md5 = getStringAttribute(attributes, "md5", "")
            val name = getStringAttribute(attributes, "name", "")
            // SparseArray.put replaces an existing entry, so a repeated key keeps the last route.
            // All routes without a key share the slot -1.
            routeIndex.put(
                key,
                Route(provider, md5, key, 0, name, "", "", 0)
            )
        }
    }
}
