package app.search.viewmodel2

import android.database.sqlite.SQLiteDatabase
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.context.ContextHolder
import app.notifications.BusDatabase
import app.transit.FavoriteRoute

/**
 * Route search in the bus database: by category, keyword, name prefix or suffix, or the routes of
 * the search history. Each result marks the routes that are in a favourite group; the latest
 * search can be run again, and its result is also published through results().
 */
internal class SearchRouteUseCase(private val favoriteRouteDao: RouteGroupViewModel) {

    private val results = MutableLiveData<List<FavoriteRoute>>()
    private var latestQuery: ((SQLiteDatabase, List<Int>) -> List<FavoriteRoute>)? = null

    fun results(): LiveData<List<FavoriteRoute>> = results

    private fun search(query: (SQLiteDatabase, List<Int>) -> List<FavoriteRoute>): List<FavoriteRoute> {
        latestQuery = query
        val favoriteKeys = favoriteRouteDao.getRouteIds().map { it.routeKey }
        val found = BusDatabase.openBusDatabase(ContextHolder.context).use { query(it, favoriteKeys) }
        results.postValue(found)
        return found
    }

    fun loadHistoryRoutes(routeKeys: List<Int>): List<FavoriteRoute> =
        search { db, favorites -> BusDatabase.findRoutesByHistory(db, favorites, routeKeys) }

    fun searchByCategory(category: String): List<FavoriteRoute> =
        search { db, favorites -> BusDatabase.findRoutesByCategory(db, category, favorites) }

    fun searchByKeyword(keyword: String): List<FavoriteRoute> =
        search { db, favorites -> BusDatabase.searchRoutes(db, keyword, favorites) }

    fun searchByPrefix(prefix: String): List<FavoriteRoute> =
        search { db, favorites -> BusDatabase.findRoutesByPrefix(db, prefix, favorites) }

    fun searchBySuffix(suffix: String): List<FavoriteRoute> =
        search { db, favorites -> BusDatabase.findRoutesBySuffix(db, suffix, favorites) }

    /** The latest search again, with the favourite marks of now; nothing before a first search. */
    fun searchWithLatestQuery(): List<FavoriteRoute> = latestQuery?.let { search(it) } ?: emptyList()

    fun clear() {
        latestQuery = null
    }
}
