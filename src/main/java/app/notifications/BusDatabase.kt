/*
 * Manages an on-device SQLite copy of route, path and stop data and answers queries against it.
 * prepareDatabase runs before each open. It deletes leftover files, moves a finished download into
 * place, and inflates the compressed raw resource when the file is missing or a newer build runs
 * in the Chinese locale. saveDownload inflates a downloaded body into a temp name and renames it
 * only after the copy returns, so prepareDatabase sees only completed downloads. Query methods
 * build SQL, read rows through mapRows and forEachRow, which close the cursor, and map them to
 * Route, Path2, Stop and Place2. The shared providerFilter string is appended to several route
 * queries once setProviderFilter has set it.
 */
package app.notifications

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.location.Location
import android.util.Log
import android.util.SparseArray
import app.R
import app.extensions.deleteIfExists
import app.providers.ProviderInfo
import app.providers.ProviderType
import app.settings.AppSettings
import app.settings.Region2
import app.settings.SettingsHelper
import app.transit.FavoriteRoute
import app.transit.Path2
import app.transit.Place2
import app.transit.Route
import app.transit.Stop
import app.util.ListUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import java.util.zip.InflaterInputStream
import okhttp3.ResponseBody

object BusDatabase {
    /**
     * Shared by all callers of this object. It stays empty until setProviderFilter runs, so the
     * category, search, suffix, prefix and history queries return all providers until then.
     */
    private var providerFilter = ""

    /**
     * Synchronized on the BusDatabase object, so it cannot run at the same time as clearDatabase,
     * saveRoutes or deleteRoutes. Both open methods call it before each open, so the steps below
     * run on every open.
     */
    @Synchronized
    fun prepareDatabase(context: Context) {

        val databasePath = databasePath(context)
        val databaseFile = File(databasePath)

        /**
         * Delete temp files if present
         */
        tempFileNames
            .map { context.getFileStreamPath(it) }
            .forEach { it.deleteIfExists() }

        /**
         * Rename completed download to the database file
         */
        val newFile = context.getFileStreamPath(newFilename)
        // saveDownload leaves a complete download under newFilename. It replaces the database file
        // here, and the delete that follows runs whether or not the rename succeeded, so a pending
        // download is consumed once.
        if (newFile.exists()) {
            try {
                newFile.renameTo(databaseFile)
            } catch (oops: Exception) {
                // Can't update file for some reason
            }
            // After a successful rename the file no longer exists under this name, so this call
            // does nothing.
            newFile.deleteIfExists()
        }

        /**
         * Copy built-in database from res/raw on first launch or after an app update
         */
        val settings = SettingsHelper(context)
        // clearDatabase sets this to 0, which makes any positive build number count as newer
        // below.
        val lastVersion = settings.lastUpdateVersion
        val currentVersion = context.resources.getInteger(R.integer.build_version)
        // Example: last 42 and current 43 gives true; a reinstall of build 42 over 42 gives false.
        val newVersion = currentVersion > lastVersion
        val isInChinese = settings.appLocale == SettingsHelper.AppLocale.Chinese
        // && binds tighter than ||. The copy runs when the file is missing, or when the build is
        // newer and the app locale is Chinese. Example: the file exists, the build goes 42 to 43
        // and the locale is English, so nothing is copied and lastUpdateVersion stays 42.
        if (!databaseFile.exists() || newVersion && isInChinese) {

            // Creates the databases directory first, so the FileOutputStream below has somewhere
            // to write on a fresh install.
            databaseFile.parentFile?.run { if (!exists()) mkdirs() }
            try {
                val resources = context.resources
                val packageName = context.packageName
                // The raw resource is looked up by name at runtime rather than through a generated
                // R.raw field.
                val resourceId = resources.getIdentifier("bus", "raw", packageName)
                // The raw file is zlib-compressed and is inflated while copying. append=false
                // truncates any existing database before writing.
                copyStream(
                    InflaterInputStream(resources.openRawResource(resourceId)),
                    FileOutputStream(databaseFile, false)
                )
                // These settings are written only after copyStream returns without throwing. A
                // failed copy therefore leaves the old version recorded, and the next prepare
                // tries again.
                settings.lastUpdateVersion = currentVersion
                settings.currentDbLang = SettingsHelper.AppLocale.Chinese
                val message = String.format(
                    Locale.getDefault(), "複製內建資料庫: %d -> %d",
                    lastVersion, currentVersion
                )
                // Records the version change as a notification message through logMessage.
                logMessage(context, message)
            } catch (io: IOException) {
                // Removes a partly written file so that the next prepareDatabase finds it missing
                // and copies again.
                databaseFile.deleteIfExists()
            } catch (oops: Exception) {
                Log.e("DataHelper", "init() exception: $oops")
            }
        }
    }

    /**
     * Adds the message to NotificationStore and swallows any exception, so a logging failure
     * cannot abort database preparation.
     */
    private fun logMessage(context: Context, message: String) {
        try {
            NotificationStore(context).addMessageNow("", message)
        } catch (oops: Exception) {

        }
    }

    /**
     * Deleting the database and any pending download, then resetting lastUpdateVersion, makes the
     * next prepareDatabase copy the built-in database again. Synchronized on the same monitor as
     * prepareDatabase, so the two cannot interleave.
     */
    @Synchronized
    fun clearDatabase(context: Context) {
        val databasePath = databasePath(context)
        val databaseFile = File(databasePath)
        databaseFile.deleteIfExists()

        val newFile = context.getFileStreamPath(newFilename)
        newFile.deleteIfExists()

        val settings = SettingsHelper(context)
        // Clears the stored next update date. This is separate from lastUpdateVersion, which is
        // reset on the next line.
        settings.clearNextUpdateDate()
        settings.lastUpdateVersion = 0 // 指定為未安裝
    }

    /**
     * A null body returns without touching any file. openFileOutput with MODE_PRIVATE truncates an
     * existing temp file, so a rerun starts from empty.
     */
    fun saveDownload(context: Context, body: ResponseBody?) {
        if (body == null) return
        // copyStream closes the inflater, which closes this byte stream. The use block and
        // body.close() then close it again; closing an already closed stream is allowed.
        body.byteStream().use {
            copyStream(
                InflaterInputStream(it),
                context.openFileOutput(tempFilename, Context.MODE_PRIVATE) // 建立空白檔案
            )
            val temp = context.getFileStreamPath(tempFilename)
            val newFile = context.getFileStreamPath(newFilename)
            // Runs only after copyStream has returned. If the copy throws, the exception leaves
            // the block before this line, and the partial temp file never gets the name
            // prepareDatabase looks for.
            temp.renameTo(newFile)
        }
        body.close()
    }

    /**
     * The loop ends when read returns -1. Both streams are closed whether the copy ends or fails.
     */
    private fun copyStream(input: InputStream, out: OutputStream) {
        // Copies in chunks of at most 1024 bytes. A read count of zero also ends the loop, not
        // only -1.
        val buffer = ByteArray(1024)
        input.use {
            out.use {
                while (true) {
                    val number = input.read(buffer)
                    if (number > 0) out.write(buffer, 0, number)
                    else break
                }
            }
        }
    }

    /**
     * Prepares the file, then opens it read-write; OPEN_READWRITE is the zero flag.
     * NO_LOCALIZED_COLLATORS lets the file open without an android_metadata locale table. Without
     * CREATE_IF_NECESSARY, opening throws if preparation left no file.
     */
    fun openBusDatabase(context: Context): SQLiteDatabase {
        prepareDatabase(context)
        val path = databasePath(context)
        return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS)
    }

    /**
     * Goes through the same steps as openBusDatabase, and each call returns a separate connection
     * to the same file.
     */
    fun openBusDatabaseCopy(context: Context): SQLiteDatabase {
        prepareDatabase(context)
        val path = databasePath(context)
        return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS)
    }

    /**
     * Returns true when sqlite_master lists a table with exactly this name. The name is written
     * into the SQL text, and the callers in this object pass fixed literals.
     */
    private fun hasTable(db: SQLiteDatabase, tableName: String): Boolean {
        var hasRoutes = false
        val cursor =
            db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='$tableName'", null)
        if (cursor.count != 0)
            hasRoutes = true
        cursor.close()

        return hasRoutes
    }

    /**
     * Column names come from the prepared statement, so this also works on an empty table. Any
     * error, such as a missing table, yields false.
     */
    private fun hasColumn(db: SQLiteDatabase, tableName: String, columnName: String): Boolean {
        try {
            val cursor = db.rawQuery("select * from $tableName LIMIT 0,1", null)
            val found = cursor.getColumnIndex(columnName)
            cursor.close()
            return found > -1
        } catch (oops: Exception) {

        }
        return false
    }

    /**
     * Each call replaces the previous filter. filters is inserted as raw SQL and must already be a
     * comma-separated SQL list: "'a','b'" gives " and provider not in ('a','b')".
     */
    fun setProviderFilter(filters: String) {
        providerFilter = " and provider not in ($filters)"
    }

    /**
     * This never returns null. An unknown key yields Route.createPlaceholder(routeKey).
     */
    fun findRouteDetail(db: SQLiteDatabase, routeKey: Int): Route {
        // findRouteByKey already attaches paths. The copy here replaces them with the list from
        // another findPaths call.
        return findRouteByKey(db, routeKey)?.let {
            it.copy(
                pathList = ListUtils.copyList(
                    findPaths(db, routeKey)
                )
            )
        } ?: Route.createPlaceholder(routeKey)
    }

    /**
     * Reads columns by name, so it serves both the distinct query and the avg-aliased query. Each
     * Place2 gets empty route and stop lists, and the cursor is closed afterwards.
     */
    @SuppressLint("Recycle")
    private fun readStopLocations(cursor: Cursor): List<Place2> {
        val labelIndex = cursor.getColumnIndex("stop_name")
        val latIndex = cursor.getColumnIndex("lat")
        val lonIndex = cursor.getColumnIndex("lon")

        return mapRows(cursor, true) {
            val label = cursor.getString(labelIndex)
            val lat = cursor.getDouble(latIndex)
            val lon = cursor.getDouble(lonIndex)
            val emptyRoutes = listOf<Route>()
            val emptyStops = listOf<Stop>()
            Place2(label, lat, lon, emptyRoutes, emptyStops)
        }
    }

    /**
     * The query must supply provider, route_name and path_name from the joined tables, in addition
     * to the stop columns. getColumnIndex returns -1 for a missing column, and reading index -1
     * throws.
     */
    private fun readStops(cursor: Cursor): List<Stop> {
        val providerIndex = cursor.getColumnIndex("provider")
        val routeKeyIndex = cursor.getColumnIndex("route_key")
        val routeNameIndex = cursor.getColumnIndex("route_name")
        val pathIdIndex = cursor.getColumnIndex("path_id")
        val pathNameIndex = cursor.getColumnIndex("path_name")
        val stopIdIndex = cursor.getColumnIndex("stop_id")
        val stopNameIndex = cursor.getColumnIndex("stop_name")
        val sequenceIndex = cursor.getColumnIndex("sequence")
        val lonIndex = cursor.getColumnIndex("lon")
        val latIndex = cursor.getColumnIndex("lat")
        return mapRows(cursor, true) {
            val provider = cursor.getString(providerIndex)
            val routeKey = cursor.getInt(routeKeyIndex)
            val routeName = cursor.getString(routeNameIndex)
            val pathId = cursor.getInt(pathIdIndex)
            val pathName = cursor.getString(pathNameIndex)
            val stopId = cursor.getInt(stopIdIndex)
            val stopName = cursor.getString(stopNameIndex)
            val sequence = cursor.getInt(sequenceIndex)
            val lon = cursor.getDouble(lonIndex)
            val lat = cursor.getDouble(latIndex)
            Stop(
                provider, routeKey,
                routeName, pathId, pathName,
                stopId, stopName, sequence, lon, lat
            )
        }
    }

    /**
     * Convert List<Int> to String "(1,3,5,7)"
     */
    private fun toSqlList(list: List<Int>): String {
        // An empty list gives "()". SQLite accepts "x in ()" and treats it as false, so no row
        // matches.
        return list.joinToString(prefix = "(", postfix = ")", separator = ",")
    }

    /**
     * Database file path
     */
    private fun databasePath(context: Context): String {
        // Resolves bus.sqlite inside the app's private databases directory.
        val dbFile = context.getDatabasePath("bus.sqlite")
        return dbFile.absolutePath
    }

    /**
     * Maps every row of the cursor, optionally closing it afterwards
     */
    private fun <T> mapRows(cursor: Cursor, closeCursor: Boolean, transform: (Cursor) -> T): List<T> {
        // Rows are collected in cursor order, and toList returns a separate read-only list.
        val list = ArrayList<T>()
        cursor.forEachRow(closeCursor) { list.add(transform(cursor)) }
        return list.toList()
    }

    /**
     * moveToFirst returns false on an empty cursor, so action is not called and the list stays
     * empty.
     */
    private fun Cursor.forEachRow(closeCursor: Boolean = true, action: (Cursor) -> Unit) {
        if (moveToFirst()) {
            do {
                action(this)
            } while (moveToNext())
        }
        if (closeCursor) this.close()
    }

    @SuppressLint("Recycle")
    fun providerNames(db: SQLiteDatabase): Map<String, String> {
        val names = mutableMapOf<String, String>()
        // Maps each distinct provider value to itself.
        db.rawQuery("select distinct provider from routes", null)
            .forEachRow { cursor -> cursor.getString(0).run { names[this] = this } }
        return names
    }

    /**
     * Loads all routes with only provider, md5, key and name set; the other fields are 0 or "".
     * When route_key repeats, the later row replaces the earlier one in the SparseArray.
     */
    @SuppressLint("Recycle")
    fun routeMapByKey(db: SQLiteDatabase): SparseArray<Route> {
        val routes = SparseArray<Route>()
        val sql = "select provider,hash_md5,route_key,route_name from routes"
        db.rawQuery(sql, null)
            .forEachRow {
                val provider = it.getString(0)
                val md5 = it.getString(1)
                val key = it.getInt(2)
                val name = it.getString(3)
                Route(provider, md5, key, 0, name, "", "", 0).also { route ->
                    routes.put(route.routeKey, route)
                }
            }

        return routes
    }

    /**
     * Checks the routes table first and falls back to airport_route only when no route has that
     * key.
     */
    fun findRouteOrAirport(db: SQLiteDatabase, routeKey: Int): Route? {
        return findRouteByKey(db, routeKey) ?: findAirportRoute(db, routeKey)
    }

    /**
     * findOfficialRoutes returns a list, never null, so the exact-name fallback runs only when the
     * official_route_name column is absent. An empty official result is returned as it is.
     */
    fun findRoutesByName(db: SQLiteDatabase, routeName: String): List<Route> {
        var routes = if (hasColumn(db, "routes", "official_route_name")) {
            findOfficialRoutes(db, routeName)
        } else null
        if (routes == null) {
            routes = findRoutesByExactName(db, routeName)
        }
        return routes
    }

    /**
     * Returns an empty list when the airport_route table is absent. A new group starts whenever
     * the airport name differs from the previous row's name. Ordering by airport_id keeps each
     * airport's rows together. Example: rows for airports A, A, B give [(A, [r1, r2]), (B, [r3])].
     */
    fun groupRoutesByAirport(db: SQLiteDatabase): List<Pair<String, List<Route>>> {
        if (!hasTable(db, "airport_route"))
            return listOf()
        val cursor = db.rawQuery("select ar.provider as provider, ai.airport_name as airport_name, ar.route_key as route_key, ar.route_name as route_name, ar.description as description" +
                " from airport_information as ai , airport_route as ar where ai.airport_code = ar.airport_code order by ai.airport_id", null) ?: return listOf()
        val pairs = mutableListOf<Pair<String, MutableList<Route>>>()
        var currentAirport = ""
        val airportIndex = cursor.getColumnIndex("airport_name")
        val routes = mutableListOf<Route>()
        cursor.forEachRow { it ->
            val route = readRouteSummary(cursor)
            val airport = it.getString(airportIndex)
            if (currentAirport != airport) {
                pairs += Pair(airport, mutableListOf<Route>())
                currentAirport = airport
            }
            routes += route
            pairs.last().second.add(route)
        }
        return pairs
    }

    /**
     * Returns the first airport_route row with this key as a summary Route, or null when there is
     * no match or no table.
     */
    private fun findAirportRoute(database: SQLiteDatabase, routeKey: Int): Route? {
        if (!hasTable(database, "airport_route"))
            return null
        val cursor = database.rawQuery("select ar.provider as provider, ar.route_key as route_key, ar.route_name as route_name, ar.description as description" +
                " from airport_route as ar where ar.route_key = ? order by ar.route_key", arrayOf(routeKey.toString()))
        return mapRows(cursor, true) { readRouteSummary(cursor) }.firstOrNull()
    }

    /**
     * Returns the zero-based position of airportCode among the rows of an unordered select, or
     * defaultAirportIndex when the table is missing or nothing matches. Example: codes in order X,
     * Y, Z and a search for Z gives 2.
     */
    fun findAirportIndex(db: SQLiteDatabase, airportCode: String, defaultAirportIndex: Int): Int {
        if (!hasTable(db, "airport_information"))
            return defaultAirportIndex
        val cursor = db.rawQuery("SELECT airport_code FROM airport_information", null) ?: return defaultAirportIndex
        val codeIndex = cursor.getColumnIndex("airport_code")
        var airportIndex = 0

        // Iterates by hand, because an early return from inside forEachRow would skip its close.
        // The cursor is closed before the early return instead.
        if (cursor.moveToFirst()) {
            do {
                if (airportCode == cursor.getString(codeIndex)) {
                    cursor.close()
                    return airportIndex
                }
                airportIndex++
            } while (cursor.moveToNext())
        }
        cursor.close()
        return defaultAirportIndex
    }

    /**
     * No providerFilter is applied here, unlike the category and search queries. Results are
     * ordered by category, sequence, route name and description.
     */
    fun findOfficialRoutes(db: SQLiteDatabase, routeName: String): List<Route> {
        val sql = "select * from routes where official_route_name=?" +
                " order by category,sequence,route_name,description"
        val args = arrayOf(routeName)
        return db.rawQuery(sql, args).run { readRoutes(this) }
    }

    /**
     * Called once per row by mapRows, so it looks up the column indexes again on each row. The
     * cursor must select all of these routes columns.
     */
    private fun readRoute(cursor: Cursor): Route {
        val providerIndex = cursor.getColumnIndex("provider")
        val md5Index = cursor.getColumnIndex("hash_md5")
        val keyIndex = cursor.getColumnIndex("route_key")
        val idIndex = cursor.getColumnIndex("route_id")
        val routeNameIndex = cursor.getColumnIndex("route_name")
        val descriptionIndex = cursor.getColumnIndex("description")
        val categoryIndex = cursor.getColumnIndex("category")
        val sequenceIndex = cursor.getColumnIndex("sequence")
        val provider = cursor.getString(providerIndex)
        val md5 = cursor.getString(md5Index)
        val key = cursor.getInt(keyIndex)
        val routeId = cursor.getInt(idIndex)
        val name = cursor.getString(routeNameIndex)
        val description = cursor.getString(descriptionIndex)
        val category = cursor.getString(categoryIndex)
        val sequence = cursor.getInt(sequenceIndex)
        return Route(
            provider, md5, key, routeId, name,
            description, category, sequence
        )
    }

    /**
     * The airport query has no hash_md5, route_id, category or sequence, so those fields are
     * filled with "" and 0.
     */
    private fun readRouteSummary(cursor: Cursor): Route {
        val providerIndex = cursor.getColumnIndex("provider")
        val keyIndex = cursor.getColumnIndex("route_key")
        val routeNameIndex = cursor.getColumnIndex("route_name")
        val descriptionIndex = cursor.getColumnIndex("description")
        val provider = cursor.getString(providerIndex)
        val key = cursor.getInt(keyIndex)
        val name = cursor.getString(routeNameIndex)
        val description = cursor.getString(descriptionIndex)
        return Route(provider, "", key, 0, name, description, "", 0)
    }

    /**
     * Favorite keys are inlined through toSqlList, and the category is bound as a parameter.
     * providerFilter starts with a space, so it can follow the ? directly. Example: favorites [5,
     * 9] and a row with route_key 9 give favorite=1, which becomes FavoriteRoute(route, true).
     */
    fun findRoutesByCategory(db: SQLiteDatabase, type: String, favoriteRouteKeys: List<Int>): List<FavoriteRoute> {
        val sql = "select *, (case when route_key in ${toSqlList(favoriteRouteKeys)} then 1 else 0 end)" +
                " as favorite from routes where category=?$providerFilter" +
                " order by category,sequence,route_name,description"
        val cursor = db.rawQuery(sql, arrayOf(type))
        return readFavoriteRoutes(cursor)
    }

    /**
     * The keyword is wrapped as "%12%" for "12", so it matches anywhere in the name. A % or _
     * typed in the keyword also acts as a wildcard.
     */
    fun searchRoutes(db: SQLiteDatabase, keyword: String, favoriteRoutes: List<Int>): List<FavoriteRoute> {
        val sql = "select *, (case when route_key in ${toSqlList(favoriteRoutes)} then 1 else 0 end)" +
                " as favorite from routes where route_name like ? $providerFilter" +
                "  order by category,sequence,route_name,description"
        val cursor = db.rawQuery(sql, arrayOf("%$keyword%"))
        return readFavoriteRoutes(cursor)
    }

    /**
     * Matches the route name exactly and applies no providerFilter.
     */
    fun findRoutesByExactName(db: SQLiteDatabase, routeName: String): List<Route> {
        val sql = "select * from routes where route_name=?" +
                " order by category,sequence,route_name,description"
        val args = arrayOf(routeName)
        return db.rawQuery(sql, args).let { cursor -> readRoutes(cursor) }
    }

    /**
     * "%$suffix" matches names that end with suffix: "A" matches "12A" but not "A12".
     */
    fun findRoutesBySuffix(db: SQLiteDatabase, suffix: String, favoriteRouteKeys: List<Int>): List<FavoriteRoute> {
        val sql = "select *, (case when route_key in ${toSqlList(favoriteRouteKeys)} then 1 else 0 end)" +
                " as favorite from routes where route_name like ?$providerFilter" +
                " order by category,sequence,route_name,description"
        val args = arrayOf("%$suffix")
        val cursor = db.rawQuery(sql, args)
        return readFavoriteRoutes(cursor)
    }

    fun findRoutesByPrefix(db: SQLiteDatabase, prefix: String, favoriteRouteKeys: List<Int>): List<FavoriteRoute> {
        /**
         * Match route name or sequence by prefix
         */
        val sql = "select *, (case when route_key in ${toSqlList(favoriteRouteKeys)} then 1 else 0 end)" +
                " as favorite from routes where (route_name like ? or sequence like ?)$providerFilter" +
                " order by category,sequence,route_name,description"
        // The same prefix is bound to both placeholders. LIKE compares sequence as text, so "1"
        // matches sequences 1, 10 and 12.
        val args = arrayOf("$prefix%", "$prefix%")
        val cursor = db.rawQuery(sql, args)
        return readFavoriteRoutes(cursor)
    }

    /**
     * Both lists are inlined. An empty histories list gives "in ()" and no rows. Rows come back in
     * the order-by order, not in history order.
     */
    fun findRoutesByHistory(db: SQLiteDatabase, favorite: List<Int>, histories: List<Int>): List<FavoriteRoute> {
        val sql = "select *, (case when route_key in ${toSqlList(favorite)} then 1 else 0 end)" +
                " as favorite from routes where route_key in  ${toSqlList(histories)} $providerFilter" +
                "  order by category,sequence,route_name,description"
        val cursor = db.rawQuery(sql, null)
        return readFavoriteRoutes(cursor)
    }

    /**
     * The favorite index is looked up once. readRoute reads the route columns, and favorite==1
     * marks the route.
     */
    private fun readFavoriteRoutes(cursor: Cursor): List<FavoriteRoute> {
        val favoriteColumnIndex = cursor.getColumnIndex("favorite")
        return mapRows(cursor, true) {
            val route = readRoute(cursor)
            FavoriteRoute(route, cursor.getInt(favoriteColumnIndex) == 1)
        }
    }

    private fun readRoutes(cursor: Cursor): List<Route> {
        return mapRows(cursor, true) { readRoute(cursor) }
    }

    /**
     * Statements are compiled once and rebound for each row. Stop rows are inserted only when the
     * current region is Taiwan; other regions get route and path rows only. The method opens no
     * transaction itself, so rows inserted before a failure stay unless the caller's transaction
     * rolls back.
     */
    @Synchronized
    fun saveRoutes(db: SQLiteDatabase, routeList: List<Route>) {
        val insertRoute = db.compileStatement("insert into routes(provider,hash_md5,route_key,route_id,route_name,description,category,sequence,rtrip) values(?,?,?,?,?,?,?,?,?)")
        val insertPath = db.compileStatement("insert into paths(route_key,path_id,path_name) values(?,?,?)")
        val insertStop = when (AppSettings.getCurrentRegion()) {
            Region2.Taiwan -> db.compileStatement("insert into stops(route_key,path_id,stop_id,stop_name,sequence,lon,lat) values(?,?,?,?,?,?,?)")
            else -> null
        }
        try {
        for (route in routeList) {
            // routes
            insertRoute.bindString(1, route.provider)
            insertRoute.bindString(2, route.hashMd5)
            insertRoute.bindLong(3, route.routeKey.toLong())
            insertRoute.bindLong(4, route.routeId.toLong())
            insertRoute.bindString(5, route.routeName)
            insertRoute.bindString(6, route.description)
            insertRoute.bindString(7, route.category)
            insertRoute.bindLong(8, route.sequence.toLong())
            // rtrip is written as 0 for every inserted route.
            insertRoute.bindLong(9, 0)
            insertRoute.executeInsert()
            // paths
            val paths = route.pathList
            for (path in paths) {
                // Path and stop rows take their keys from their own objects, not from the
                // enclosing route.
                insertPath.bindLong(1, path.routeKey.toLong())
                insertPath.bindLong(2, path.pathId.toLong())
                insertPath.bindString(3, path.pathName)
                insertPath.executeInsert()
                insertStop?.run {
                    for (stop in path.stopList) {
                        bindLong(1, stop.routeKey.toLong())
                        bindLong(2, stop.pathId.toLong())
                        bindLong(3, stop.stopId.toLong())
                        bindString(4, stop.stopName)
                        bindLong(5, stop.sequence.toLong())
                        bindDouble(6, stop.lon)
                        bindDouble(7, stop.lat)
                        executeInsert()
                    }
                }
            }// paths
        }// routes
        } finally {
            // The finally block closes all compiled statements, including when an insert throws.
            insertRoute.close()
            insertPath.close()
            insertStop?.close()
        }
    }

    /**
     * Seeding with -1 keeps the list valid when routeKeyList is empty, giving "(-1)". Example: [3,
     * 7] gives "-1,3,7".
     */
    @Synchronized
    fun deleteRoutes(db: SQLiteDatabase, routeKeyList: List<Int>) {
        val sb = StringBuilder("-1")
        for (key in routeKeyList) sb.append(",").append(key)
        val keyList = sb.toString()
        // Stops, then paths, then the routes row: children before their route.
        db.execSQL("delete from stops where route_key in ($keyList)")
        db.execSQL("delete from paths where route_key in ($keyList)")
        db.execSQL("delete from routes where route_key in ($keyList)")
    }

    /**
     * Takes the first matching row and attaches a copy of its paths from findPaths. Returns null
     * when no route has this key.
     */
    fun findRouteByKey(db: SQLiteDatabase, routeKey: Int): Route? {
        val sql = "select * from routes where route_key=?"
        val cursor = db.rawQuery(sql, arrayOf(routeKey.toString()))
        val readRoutes = readRoutes(cursor)
        return if (readRoutes.isNotEmpty()) {
            readRoutes[0].copy(pathList = ListUtils.copyList(findPaths(db, routeKey)))
        } else null
    }

    /**
     * Keeps only rows whose provider_id ProviderType recognizes, keyed by info.key(). Any
     * exception, such as a missing table, is printed, and the entries read so far are returned.
     */
    fun loadProviders(db: SQLiteDatabase): SparseArray<ProviderInfo> {
        val array = SparseArray<ProviderInfo>()
        val sql = "select * from station_providers"
        try {
            val cursor = db.rawQuery(sql, null)
            val providerIdIndex = cursor.getColumnIndex("provider_id")
            val providerTypeIndex = cursor.getColumnIndex("provider_type")
            val nameZh = cursor.getColumnIndex("provider_name_zh")
            val nameEn = cursor.getColumnIndex("provider_name_en")
            val logoIndex = cursor.getColumnIndex("logo")

            cursor.forEachRow {
                val providerId = it.getInt(providerIdIndex)
                if (ProviderType.ProviderTypeLookup.fromId(providerId) != ProviderType.UNKNOWN) {
                    val type = it.getInt(providerTypeIndex)
                    val zh = it.getString(nameZh)
                    val en = it.getString(nameEn)
                    val logo = it.getString(logoIndex)
                    val info = ProviderInfo(providerId, type, zh, en, logo)
                    array.put(info.key(), info)
                }
            }
        } catch (oops: Exception) {
            oops.printStackTrace()
        }

        return array
    }

    fun findPaths(db: SQLiteDatabase, routeKey: Int): List<Path2> {
        // Locale.US makes %d write ASCII digits whatever the default locale is.
        val sql = String.format(
            Locale.US,
             "select * from paths where route_key=%d order by path_id",
             routeKey)
        val cursor = db.rawQuery(sql, null)
        val keyIndex = cursor.getColumnIndex("route_key")
        val pathIdIndex = cursor.getColumnIndex("path_id")
        val nameIndex = cursor.getColumnIndex("path_name")
        // The returned Path2 objects carry the route key, id and name only; stops are not loaded
        // here.
        return mapRows(cursor, true) {
            val key = cursor.getInt(keyIndex)
            val id = cursor.getInt(pathIdIndex)
            val name = cursor.getString(nameIndex)
            Path2(key, id, name)
        }
    }

    /**
     * Returns null when there is no stops table or no match. When several paths contain the stop,
     * the one with the lowest sequence is returned.
     */
    fun findStop(db: SQLiteDatabase, routeKey: Int, stopId: Int): Stop? {
        if (hasStopsTable(db)) {
            val sql = "select r.provider,r.route_name,p.path_name,s.* " +
                    "from stops s join routes r on s.route_key=r.route_key " +
                    "join paths p on s.route_key=p.route_key and s.path_id=p.path_id " +
                    "where s.route_key=$routeKey and s.stop_id=$stopId  order by s.sequence"
            val cursor = db.rawQuery(sql, null)
            val stops = readStops(cursor)
            return if (stops.isNotEmpty()) stops[0] else null
        }
        return null
    }

    @Throws(SQLException::class)
    fun findPathStops(db: SQLiteDatabase, routeKey: Int, pathId: Int): List<Stop> {
        val sql = "select r.provider,r.route_name,p.path_name,s.* " +
                "from stops s join routes r on s.route_key=r.route_key " +
                "join paths p on s.route_key=p.route_key and s.path_id=p.path_id " +
                " where s.route_key=$routeKey and s.path_id=$pathId order by s.sequence"
        val cursor = db.rawQuery(sql, null)
        return readStops(cursor)
    }

    /**
     * distance is an offset in degrees added to both axes, such as a value from lonDegreesPer500m.
     * Only stops whose name equals location.name inside that box are returned. The bounds are
     * inclusive, because BETWEEN includes both ends.
     */
    fun findStopsNear(db: SQLiteDatabase, location: Place2, distance: Double): List<Stop> {
        val lonMin = location.lon - distance
        val lonMax = location.lon + distance
        val latMin = location.lat - distance
        val latMax = location.lat + distance
        val sql = "select r.provider,r.route_name,p.path_name,s.* from stops s " +
                "join routes r on s.route_key=r.route_key " +
                "join paths p on s.route_key=p.route_key and s.path_id=p.path_id " +
                "where stop_name=? and (lon between ? and ?) and (lat between ? and ?) " +
                "order by r.category,r.sequence,r.route_name,s.path_id,s.sequence"
        val args = arrayOf(
            location.name,
            lonMin.toString(),
            lonMax.toString(),
            latMin.toString(),
            latMax.toString()
        )
        val cursor = db.rawQuery(sql, args)
        val stops = readStops(cursor)
        return stops
    }

    private fun hasStopsTable(db: SQLiteDatabase): Boolean {
        return hasTable(db, "stops")
    }

    /**
     * Find stops with stop name like keyword
     */
    @SuppressLint("Recycle")
    fun searchStops(db: SQLiteDatabase, keyword: String): List<Stop> {
        // hasColumn also returns false when the stops table is missing, so both cases give an
        // empty list. The resulting stops have empty provider, route name and path name.
        if (!hasColumn(db, "stops", "stop_name")) return listOf()
        val sql = "select route_key, path_id, stop_id, " +
                "stop_name" + ", " + "sequence" +
                ", lon, lat from stops where " + "stop_name" +  " like ?"
        val cursor = db.rawQuery(sql, arrayOf("%$keyword%"))
        val stopIndex = cursor.getColumnIndex("route_key")
        val pathIndex = cursor.getColumnIndex("path_id")
        val stopIdIndex = cursor.getColumnIndex("stop_id")
        val nameIndex = cursor.getColumnIndex("stop_name")
        val sequenceIndex = cursor.getColumnIndex("sequence")
        val lonIndex = cursor.getColumnIndex("lon")
        val latIndex = cursor.getColumnIndex("lat")
        return mapRows(cursor, true) {
            val routeKey = cursor.getInt(stopIndex)
            val pathId = cursor.getInt(pathIndex)
            val stopId = cursor.getInt(stopIdIndex)
            val name = cursor.getString(nameIndex)
            val sequence = cursor.getInt(sequenceIndex)
            val lon = cursor.getDouble(lonIndex)
            val lat = cursor.getDouble(latIndex)
            Stop(
                "", routeKey, "",
                pathId, "", stopId, name, sequence, lon, lat
            )
        }
    }

    /**
     * distinct covers name and coordinates together, so one name at two coordinates yields two
     * places.
     */
    fun findStopNamesInBounds(
        db: SQLiteDatabase,
        lonMin: Double,
        latMin: Double,
        lonMax: Double,
        latMax: Double
    ): List<Place2> {
        val cursor = db.rawQuery(
            "select distinct stop_name,lat,lon from stops\n" +
                    "where (lon between ? and ?) and (lat between ? and ?)",
            arrayOf(
                lonMin.toString(),
                lonMax.toString(),
                latMin.toString(),
                latMax.toString()
            )
        )
        return readStopLocations(cursor)
    }

    /**
     * Grouping by name gives one Place2 per stop name, placed at the average position. Example:
     * two stops named alike at lat 25.00 and 25.02 give one place at 25.01. The aliases let
     * readStopLocations find the lon and lat columns.
     */
    fun findStopsAroundPoint(
        db: SQLiteDatabase,
        lon: Double,
        lat: Double,
        distance: Double
    ): List<Place2> {
        val cursor = db.rawQuery(
            "select stop_name,avg(lon) as lon, avg(lat) as lat\n" +
                    "from stops where (lon between ? and ?) and (lat between ? and ?)\n" +
                    "group by stop_name",
            arrayOf(
                (lon - distance).toString(),
                (lon + distance).toString(),
                (lat - distance).toString(),
                (lat + distance).toString()
            )
        )
        return readStopLocations(cursor)
    }

    /**
     * Routes found in stops range
     */
    fun findRoutesNearLocation(db: SQLiteDatabase, location: Place2, distance: Double): List<Route> {
        val lonMin = location.lon - distance
        val lonMax = location.lon + distance
        val latMin = location.lat - distance
        val latMax = location.lat + distance
        val sql = "select * from routes where route_key in " +
                "(select distinct route_key from stops where stop_name=? and (lon between ? and ?) and (lat between ? and ?)) " +
                "order by category,sequence,route_name"
        val args = arrayOf(
            location.name,
            lonMin.toString(),
            lonMax.toString(),
            latMin.toString(),
            latMax.toString()
        )
        val cursor = db.rawQuery(sql, args)
        val routes = readRoutes(cursor)
        return routes
    }

    /**
     * Filename of the completed download
     */
    private val newFilename: String
        get() {
            // saveDownload renames its temp file to this name, and prepareDatabase moves it over
            // the database.
            return "bus_new.new"
        }

    // Filename for temp copy of downloaded database
    private val tempFilename: String
        get() {
            return "bus_new.tmp"
        }

    // Leftover files deleted before the database is prepared
    private val tempFileNames: Array<String> = arrayOf(
        "bus.new",
        "bus.tmp"
    )

    /**
     * This measures the distance of a 0.01° step along one axis (latStep or lonStep) and scales it.
     * For example, if that step is 1000 m, then 500 m is 500 * 0.01 / 1000 = 0.005°. A zero
     * distance falls back to 0.01.
     */
    private fun metersToDegrees(lon: Double, lat: Double, latStep: Double, lonStep: Double, meters: Double): Double {
        // Location.distanceBetween takes latitude first and writes meters into results[0].
        // Measuring at the given point makes the longitude scale shrink as latitude grows.
        val p1 = lat
        val p2 = lon
        val p3 = p1 + latStep
        val p4 = p2 + lonStep
        val results = FloatArray(3)
        Location.distanceBetween(p1, p2, p3, p4, results)
        val calc = results[0]
        return if (calc > 0) (meters * 0.01 / calc) else 0.01
    }

    /**
     * Measures a 0.01° step east. Example: if that step is 900 m, the result is 500 * 0.01 / 900 ≈
     * 0.00556°.
     */
    fun lonDegreesPer500m(lon: Double, lat: Double): Double {
        return metersToDegrees(lon, lat, 0.0, 0.01, 500.0)
    }

    /**
     * Measures a 0.01° step north, which is about 1.1 km at any latitude, so the result is near
     * 0.0045°.
     */
    fun latDegreesPer500m(lon: Double, lat: Double): Double {
        return metersToDegrees(lon, lat, 0.01, 0.0, 500.0)
    }
}
