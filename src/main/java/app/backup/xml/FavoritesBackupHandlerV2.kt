/*
 * Parses version 2 backups, where routes sit inside named route groups. Favorite group and stop
 * tags go to an inner V1 handler, so favorites parse the same way in both versions. The secondary
 * constructor instead reshapes a finished V1 result, putting all of its routes into one newly
 * created route group.
 */
package app.backup.xml

import android.content.Context
import app.extensions.parseIntOrDefault
import app.extensions.urlDecode
import app.transit.Route
import org.xml.sax.Attributes
import groups.FavoriteGroup
import groups.RouteGroup2
import groups.RouteGroupFactory

class FavoritesBackupHandlerV2(private val context: Context) : BaseXmlHandler() {
    /**
     * Reads through to the inner handler instead of keeping its own copy.
     */
    val groups: List<FavoriteGroup>
        get() = v1Handler.groups
    var routeGroups = mutableListOf<RouteGroup2>()
        private set
    private val v1Handler = FavoritesBackupHandlerV1()

    constructor(context: Context, favoriteHandlerV1: FavoritesBackupHandlerV1) : this(context) {
        this.v1Handler.groups = favoriteHandlerV1.groups
        routeGroups.add(RouteGroupFactory.create(context))
        // The created group is at index 0 because routeGroups is still empty when the primary
        // constructor finishes.
        routeGroups[0].setRoutes(favoriteHandlerV1.routes)
    }

    override fun startElement(
        uri: String, localName: String, qName: String,
        attributes: Attributes
    ) {
        val routeGroupName: String
        when (qName) {
            "rg" -> {
                val groupId = getAttributeOrEmpty(attributes, "id").parseIntOrDefault(-1)
                routeGroupName = getAttributeOrEmpty(attributes, "name").urlDecode()
                routeGroups.add(RouteGroup2(groupId, routeGroupName))
            }
            "r" -> {
                val source = attributes.getValue("source").urlDecode()
                val routeKey = getAttributeOrEmpty(attributes, "routeKey").parseIntOrDefault(-1)
                val routeId = getAttributeOrEmpty(attributes, "routeId").parseIntOrDefault(-1)
                val routeName = getAttributeOrEmpty(attributes, "routeName").urlDecode()
                val description = getAttributeOrEmpty(attributes, "description").urlDecode()
                val route =
                    Route(source, "", routeKey, routeId, routeName, description, "", 0)
                // An r tag that comes before any rg tag has no group to join and is dropped.
                if (routeGroups.size > 0) {
                    routeGroups.last().addRoute(route)
                }
            }
            "g", "s" -> v1Handler.startElement(uri, localName, qName, attributes)
        }
    }
}
