/*
 * Keeps route search history in app preferences as a serialized list of at most five entries,
 * supplying the storage, size and type hooks that the base history store calls.
 */
package app.railway

import app.activity.AppPreferences
import railway.RouteSearchParams
import app.suggestion.SearchHistoryStore
import java.lang.reflect.Type

class SuggestionPreferenceStore : SearchHistoryStore<RouteSearchParams>() {

    /**
     * The Gson type token records the list's element type so stored entries can be read back as
     * route search params.
     */
    private val type: Type = ItemListType().type
    private val limit = 5

    override fun readPreference(): String = AppPreferences.trainSearchHistory

    override fun writePreference(newPreference: String) {
        AppPreferences.trainSearchHistory = newPreference
    }

    override fun matchesQuery(thisItem: RouteSearchParams, query: String): Boolean {
        return false
    }

    override fun maxSize(): Int = limit

    override fun itemType(): Type = type

    private class ItemListType : com.google.gson.reflect.TypeToken<ArrayList<RouteSearchParams>>()
}
