package app.search.viewmodel2

import android.database.sqlite.SQLiteDatabase
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.context.ContextHolder
import app.notifications.BusDatabase
import app.transit.FavoriteRoute
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Route search in the bus database: by category, keyword, name prefix or suffix, or the routes of
 * the search history. Each result marks the routes that are in a favourite group; the latest
 * search can be run again, and its result is also published through results().
 */
internal class SearchRouteUseCase(private val favoriteRouteDao: RouteGroupViewModel) {

    private val results = MutableLiveData<List<FavoriteRoute>>()
    private var latestQuery: ((SQLiteDatabase, List<Int>) -> List<FavoriteRoute>)? = null

    fun results(): LiveData<List<FavoriteRoute>> = results

    private suspend fun search(query: (SQLiteDatabase, List<Int>) -> List<FavoriteRoute>): List<FavoriteRoute> {
        val favoriteKeys = favoriteRouteDao.getRouteIds().map { it.routeKey }
        val found = BusDatabase.openBusDatabase(ContextHolder.context).use { query(it, favoriteKeys) }
        // a search that a newer one has cancelled (a key typed since) publishes nothing over it
        currentCoroutineContext().ensureActive()
        latestQuery = query
        results.postValue(found)
        return found
    }

    suspend fun loadHistoryRoutes(routeKeys: List<Int>): List<FavoriteRoute> =
        search { db, favorites -> BusDatabase.findRoutesByHistory(db, favorites, routeKeys) }

    suspend fun searchByCategory(category: String): List<FavoriteRoute> =
        search { db, favorites -> BusDatabase.findRoutesByCategory(db, category, favorites) }

    suspend fun searchByKeyword(keyword: String): List<FavoriteRoute> =
        search { db, favorites -> BusDatabase.searchRoutes(db, keyword, favorites) }

    suspend fun searchByPrefix(prefix: String): List<FavoriteRoute> =
        search { db, favorites -> BusDatabase.findRoutesByPrefix(db, prefix, favorites) }

    suspend fun searchBySuffix(suffix: String): List<FavoriteRoute> =
        search { db, favorites -> BusDatabase.findRoutesBySuffix(db, suffix, favorites) }

    /** The latest search again, with the favourite marks of now; nothing before a first search. */
    suspend fun searchWithLatestQuery(): List<FavoriteRoute> = latestQuery?.let { search(it) } ?: emptyList()

    fun clear() {
        latestQuery = null
    }
}
