/*
 * Builds a tree of BusRoute objects from nested des, dep, option and stop elements. Three cursor
 * fields remember the latest des, dep and option, and each new child is attached to the latest
 * open parent. Nothing resets the cursors, because there is no endElement handling. So a child
 * attaches to the most recent parent of the right kind wherever it appears in the document.
 */
package app.parser2

import app.extensions.getDoubleAttribute
import app.extensions.getIntAttribute
import app.extensions.getStringAttribute
import app.transit.BusRoute
import app.transit.RouteDirection
import app.transit.RouteOption
import app.transit.Stop
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

class RouteParser : DefaultHandler() {

    private val itemList = mutableListOf<BusRoute>()
    /**
     * Exposes the backing list itself rather than a copy.
     */
    val items: List<BusRoute>
        get() = itemList

    /**
     * These are only ever moved forward. A dep met before any des, or an option met before any
     * dep, is not stored anywhere, because the safe calls skip the add.
     */
    private var currentDes: BusRoute? = null
    private var currentDep: RouteDirection? = null
    private var currentOption: RouteOption? = null

    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
        super.startElement(uri, localName, qName, attributes)
        when (qName) {
            "des" -> {
                val des = BusRoute()
                des.name = getStringAttribute(attributes, "name", "")
                des.lon = getDoubleAttribute(attributes, "lon")
                des.lat = getDoubleAttribute(attributes, "lat")
                des.directions = ArrayList()
                currentDes = des
                itemList.add(des)
            }
            "dep" -> {
                val dep = RouteDirection()
                dep.name = getStringAttribute(attributes, "name", "")
                dep.lon = getDoubleAttribute(attributes, "lon")
                dep.lat = getDoubleAttribute(attributes, "lat")
                dep.options = ArrayList()
                currentDep = dep
                // The dep is only added if the current des already has its directions list, which
                // the des branch always creates.
                currentDes?.directions?.add(dep)
            }
            "option" -> {
                val option = RouteOption()
                option.span = getIntAttribute(attributes, "span", -1)
                currentOption = option
                currentDep?.options?.add(option)
            }
            "stop" ->
                if (currentDep != null && currentOption != null) {
                    // Each option holds a single stop, so a second stop inside the same option
                    // overwrites the first.
                    currentOption!!.stop = Stop(
                        getStringAttribute(attributes, "provider", ""),
                        getIntAttribute(attributes, "routeKey", -1),
                        getStringAttribute(attributes, "routeName", ""),
                        getIntAttribute(attributes, "pathId", -1),
                        getStringAttribute(attributes, "pathName", ""),
                        getIntAttribute(attributes, "stopId", -1),
                        getStringAttribute(attributes, "stopName", ""),
                        0,
                        currentDep!!.lon,
                        currentDep!!.lat
                    )
                }
        }
    }
}
