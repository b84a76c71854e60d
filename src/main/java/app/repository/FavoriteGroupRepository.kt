/*
 * Keeps the route search history as a list of Int keys through SearchHistoryStore, stored as one
 * JSON string in AppPreferences.routeSearchHistory and capped by maxSize.
 */
package app.repository

import app.activity.AppPreferences
import app.suggestion.SearchHistoryStore
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * The route search history: the keys of the routes opened from route search, newest first.
 */
class FavoriteGroupRepository : SearchHistoryStore<Int>() {

    override fun readPreference(): String = AppPreferences.routeSearchHistory

    override fun writePreference(newPreference: String) {
        AppPreferences.routeSearchHistory = newPreference
    }

    override fun matchesQuery(thisItem: Int, query: String): Boolean = false

    override fun maxSize(): Int = MAX_SIZE

    override fun itemType(): Type = object : TypeToken<ArrayList<Int>>() {}.type

    fun getGroupIds(): List<Int> = getAll()

    fun removeGroup(groupId: Int) {
        // Rewrites the stored JSON without groupId and removes every copy if the id appears twice.
        // Removing an id that is not stored writes the same list back.
        writePreference(com.google.gson.Gson().toJson(getAll().filter { it != groupId }, itemType()))
    }

    private companion object {
        const val MAX_SIZE = 20
    }
}
