/*
 * Collects version 1 backup data from SAX start tags. A g tag opens a favorite group, an s tag
 * adds a favorite stop to the most recently opened group, and an r tag adds a route to a flat
 * list. Tags arrive in document order, so each stop binds to whichever group came before it.
 * Results stay in the public lists so a later step can convert them.
 */
package app.backup.xml

import app.extensions.parseIntOrDefault
import app.extensions.urlDecode
import app.transit.Route
import org.xml.sax.Attributes
import groups.FavoriteGroup
import entries.FavoriteEntry

class FavoritesBackupHandlerV1 : BaseXmlHandler() {
    var groups = mutableListOf<FavoriteGroup>()
    /**
     * Last group opened by a g tag; it stays null until the first one, so stop tags that come
     * before any group are dropped.
     */
    private var currentGroup: FavoriteGroup? = null
    val routes = mutableListOf<Route>()
    override fun startElement(
        uri: String, localName: String, qName: String,
        attributes: Attributes
    ) {
        val groupName: String
        when (qName) {
            "g" -> {
                val groupId = getAttributeOrEmpty(attributes, "id").parseIntOrDefault(-1)
                groupName = getAttributeOrEmpty(attributes, "name").urlDecode()
                currentGroup = FavoriteGroup(groupId, groupName)
                // Same object as currentGroup, so stops added to it later also show up in groups.
                groups.add(currentGroup!!)
            }
            "s" -> {
                if (currentGroup != null) {
                    val provider = getAttributeOrEmpty(attributes, "provider").urlDecode()
                    val routeKey = getAttributeOrEmpty(attributes, "routeKey").parseIntOrDefault(-1)
                    val routeName = getAttributeOrEmpty(attributes, "routeName").urlDecode()
                    val pathId = getAttributeOrEmpty(attributes, "pathId").parseIntOrDefault(-1)
                    val pathName = getAttributeOrEmpty(attributes, "pathName").urlDecode()
                    val stopId = getAttributeOrEmpty(attributes, "stopId").parseIntOrDefault(-1)
                    val stopName = getAttributeOrEmpty(attributes, "stopName").urlDecode()
                    // An absent valid attribute means the entry is valid; any value other than 1
                    // marks it invalid.
                    val valid = (getAttributeOrEmpty(
                        attributes,
                        "valid"
                    ).parseIntOrDefault(1) == 1)
                    val actualDirection = if (pathId < 0) // no path id, fall back to the direction attribute
                        getAttributeOrEmpty(attributes, "direction").parseIntOrDefault(-1)
                    else pathId
                    // Example: pathId -1 with direction 0 gives 0, while pathId 3 gives 3 and the
                    // direction attribute is ignored.
                    val favorite = FavoriteEntry.create(
                        provider,
                        routeKey,
                        routeName,
                        actualDirection,
                        pathName,
                        stopId,
                        stopName,
                        valid
                    )
                    currentGroup!!.add(favorite)
                }
            }
            "r" -> { // route data
                val source = getAttributeOrEmpty(attributes, "source").urlDecode()
                val routeKey = getAttributeOrEmpty(attributes, "routeKey").parseIntOrDefault(-1)
                val routeId = getAttributeOrEmpty(attributes, "routeId").parseIntOrDefault(-1)
                val routeName = getAttributeOrEmpty(attributes, "routeName").urlDecode()
                val description = getAttributeOrEmpty(attributes, "description").urlDecode()
                val route =
                    Route(source!!, "", routeKey, routeId, routeName, description, "", 0)
                routes.add(route)
            }
        }
    }
}
