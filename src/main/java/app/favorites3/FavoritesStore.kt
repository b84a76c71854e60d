/*
 * Keeps the favorite stop groups and route groups in memory and persists both to one XML file in
 * the app's files directory. init must run first: it stores the application context and loads the
 * file, and getFavoritesFile, load and new route groups all need that context. Most changes end
 * with save, which rewrites the whole file through writeXml. addGroup and replaceGroups change
 * memory only, so their effect reaches disk with the next save. Readers get list copies, so later
 * changes don't alter a list already handed out.
 */
package app.favorites3

import android.content.Context
import android.util.Xml
import androidx.annotation.VisibleForTesting
import app.backup.xml.FavoritesBackupHandler
import entries.FavoriteEntry
import app.extensions.showPlainToast
import app.extensions.urlEncode
import groups.FavoriteGroup
import groups.RouteGroup2
import groups.RouteGroupFactory
import app.notifications.BusDatabase
import app.transit.Route
import app.transit.Stop
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import javax.xml.parsers.SAXParserFactory
import org.xmlpull.v1.XmlSerializer
import threading.MainThreadExecutor

object FavoritesStore : FavoritesSource {
    /**
     * Copy-on-write lists let getGroups, writeXml and other readers iterate a stable snapshot
     * while other calls add or remove groups.
     */
    private val groups = CopyOnWriteArrayList<FavoriteGroup>()
    private val routeGroups = CopyOnWriteArrayList<RouteGroup2>()
    /**
     * Holds the routeKey of every route added or loaded. As a set, a route saved in two groups is
     * counted once.
     */
    private val favoriteRouteIds = mutableSetOf<Int>()

    override fun getGroups(): List<FavoriteGroup> = groups.toList()
    override fun getRouteGroups(): List<RouteGroup2> = routeGroups.toList()

    // --- Stops ---
    fun addStop(group: FavoriteGroup, stop: Stop) {
        group.add(FavoriteEntry.create(stop, true))
        save()
    }

    fun addStops(group: FavoriteGroup, stops: List<Stop>) {
        stops.forEach { s -> group.add(FavoriteEntry.create(s, true)) }
        save()
    }

    /**
     * Inserts at the front with id 0 and does not save. For [A(0), B(1)], adding C gives [C(0),
     * A(0), B(1)], and the next writeXml renumbers this to C=0, A=1, B=2.
     */
    fun addGroup(groupName: String): FavoriteGroup {
        val newGroup = FavoriteGroup(id = 0, name = groupName)
        groups.add(0, newGroup)
        return newGroup
    }

    // --- Routes ---
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun addRoute(routeKey: Int, provider: String, routeId: Int, routeName: String, description: String, groupId: Int) {
        val route = Route(provider, "", routeKey, routeId, routeName, description, "", 0)
        // The route joins the group with this id if there is one; otherwise a group from
        // RouteGroupFactory takes that id and is appended.
        val existing = routeGroups.firstOrNull { it.id == groupId }
        if (existing != null) {
            existing.addRoute(route)
            favoriteRouteIds.add(routeKey)
        } else {
            // Needs appContext, so this branch fails if init has not run.
            val newGroup = RouteGroupFactory.create(appContext)
            newGroup.id = groupId
            routeGroups.add(newGroup)
            newGroup.addRoute(route)
            favoriteRouteIds.add(routeKey)
        }
        save()
    }

    fun addRouteObject(route: Route, groupId: Int) {
        addRoute(
            route.routeKey, route.provider, route.routeId, route.routeName, route.description, groupId
        )
    }

    fun createRouteGroup(name: String): RouteGroup2 {
        // The next id is the largest id plus one. Ids [0, 3] give 4 and an empty list gives 0.
        // Negative maxima are raised to -1, so ids [-5] also give 0.
        val nextId = (routeGroups.maxOfOrNull { it.id } ?: -1).coerceAtLeast(-1) + 1
        val newGroup = RouteGroup2(id = nextId, name = name)
        routeGroups.add(newGroup)
        save()
        return newGroup
    }

    // --- Utility ---
    @Synchronized
    fun init(context: Context): FavoritesStore {
        // Only the first call stores a context and loads. Later calls ignore their argument, and
        // @Synchronized stops two first calls from both loading.
        if (!this::appContext.isInitialized) {
            appContext = context.applicationContext
            load() // restore once init is called
        }
        return this
    }

    private lateinit var appContext: Context

    /** Fill in missing route details of saved stops from the bus database and persist if anything changed */
    fun refreshStopNames(context: Context) {
        // Any failure, such as the database copy not opening, is dropped and nothing is saved.
        try {
            if (updateStopNames(groups, BusDatabase, context))
                save()
        }
        catch (e: Exception) {
        }
    }

    /**
     * Fill in provider, route name and path name of entries saved without a provider.
     * Returns true if any entry was changed.
     */
    @VisibleForTesting
    fun updateStopNames(groups: List<FavoriteGroup>, data: BusDatabase, context: Context): Boolean {
        // Each group's entries list is replaced with a mapped copy, and entries that already have
        // a provider are kept as they are.
        var changed = false
        data.openBusDatabaseCopy(context).use { db ->
            groups.forEach { group ->
                group.entries = group.entries.map { s ->
                    if (s.stop.provider.isNullOrEmpty()) {
                        // An entry without a provider is looked up by routeKey in the open
                        // database, and changed becomes true even if the looked-up values match
                        // the old ones.
                        data.findRouteDetail(db, s.stop.routeKey).let { info ->
                            changed = true
                            // The path name comes from the route's path with the same pathId.
                            // Entry pathId 2 with paths [1, 2] takes path 2's name; with no match,
                            // the stored pathName stays.
                            val pathName = info.pathList.firstOrNull { p -> p.pathId == s.stop.pathId }?.pathName ?: s.stop.pathName
                            s.copy(stop = s.stop.copy(
                                provider = info.provider,
                                routeName = info.routeName,
                                pathName = pathName,
                            ))
                        }

                    }
                    else
                        s
                }
            }
        }
        return changed
    }

    fun ensureDefaultGroup(defaultName: String) {
        // Only an empty list gets the default group, so repeated calls add at most one.
        if (groups.isEmpty()) addGroup(defaultName)
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun clearAll() {
        groups.clear()
        routeGroups.clear()
        favoriteRouteIds.clear()
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun findGroup(id: Int): FavoriteGroup? = groups.firstOrNull { it.id == id }

    /** Remove a favorites group by id and persist the change. Returns true if removed. */
    fun removeGroup(id: Int): Boolean {
        // Group ids match list positions only after a writeXml, since addGroup gives new groups id
        // 0.
        val g = findGroup(id) ?: return false
        groups.remove(g)
        save()
        return true
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun getFavoritesFile(): File {
        // Persistent favorites file in the app's files directory
        return File(appContext.filesDir, "favorites.xml")
    }

    fun load(xmlFile: File = getFavoritesFile()) {
        try {
            // Memory is cleared before parsing, so a missing or broken file leaves the store
            // empty. Only IllegalStateException messages are shown to the user.
            clearAll()
            val factory = SAXParserFactory.newInstance()
            val sp = factory.newSAXParser()
            val handler = FavoritesBackupHandler(appContext)
            sp.parse(xmlFile, handler)
            groups.addAll(handler.groups)
            routeGroups.addAll(handler.routeGroups)
            // Rebuilds the route-key set from the loaded route groups.
            routeGroups.forEach { it.routes.forEach { r -> favoriteRouteIds.add(r.routeKey) } }
        } catch (e: Exception) {
            // Show the parser's error message to the user
            if (e is IllegalStateException)
                appContext.showPlainToast(e.message ?: "")
        }
    }

    /**
     * Persist favorites to disk.
     */
    fun save() {
        try {
            // FileWriter truncates the file and the whole document is written again. Errors become
            // a toast posted to the main thread, and only when a context exists.
            val s: XmlSerializer = Xml.newSerializer()
            FileWriter(getFavoritesFile()).use { fw ->
                s.setOutput(fw)
                // The root tag carries version 2 for readers of the file.
                s.startDocument("utf-8", false)
                s.startTag("", "root")
                s.attribute("","version","2")
                writeXml(s)
                s.endTag("", "root")
                s.endDocument()
            }
        } catch (e: Exception) {
            // Tell the user that the favorites could not be written
            if (this::appContext.isInitialized)
                MainThreadExecutor.runOnMainThread { appContext.showPlainToast(e.message ?: e.toString()) }
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    @Throws(IOException::class)
    fun writeXml(s: XmlSerializer) {
        // Stop group ids are reassigned by position on every write, so ids from earlier saves no
        // longer hold after groups are added or removed.
        var id = 0
        groups.forEach { g ->
            g.id = id
            s.startTag("", "g")
            s.attribute("", "id", id.toString())
            // Text values are URL-encoded, and numbers are written as decimal strings.
            s.attribute("", "name", g.name.urlEncode())
            id += 1
            g.entries.forEach { fe ->
                val st = fe.stop
                s.startTag("", "s")
                s.attribute("", "provider", st.provider.urlEncode())
                s.attribute("", "routeKey", st.routeKey.toString())
                s.attribute("", "routeName", st.routeName.urlEncode())
                s.attribute("", "pathId", st.pathId.toString())
                s.attribute("", "pathName", st.pathName.urlEncode())
                s.attribute("", "stopId", st.stopId.toString())
                s.attribute("", "stopName", st.stopName.urlEncode())
                // The enabled flag is stored as 1 or 0.
                s.attribute("", "valid", if (fe.isEnabled) "1" else "0")
                s.endTag("", "s")
            }
            s.endTag("", "g")
        }

        // Route groups keep their own ids and are not renumbered, unlike stop groups.
        routeGroups.forEach { g ->
            s.startTag("", "rg")
            s.attribute("", "id", g.id.toString())
            s.attribute("", "name", g.name.urlEncode())
            g.routes.forEach { r ->
                s.startTag("", "r")
                // The route's provider is written under the attribute name source.
                s.attribute("", "source", r.provider.urlEncode())
                s.attribute("", "routeKey", r.routeKey.toString())
                s.attribute("", "routeId", r.routeId.toString())
                s.attribute("", "routeName", r.routeName.urlEncode())
                s.attribute("", "description", r.description.urlEncode())
                s.endTag("", "r")
            }
            s.endTag("", "rg")
        }
    }

    /** Replace existing groups with the given groups */
    fun replaceGroups(newGroups: List<FavoriteGroup>) {
        // The new groups are not saved here, and their ids stay as given until the next writeXml
        // renumbers them.
        groups.clear()
        groups.addAll(newGroups)
    }
}
