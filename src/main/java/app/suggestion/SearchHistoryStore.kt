package app.suggestion

import com.google.gson.Gson
import java.lang.reflect.Type

/**
 * A search history kept as a JSON list in one preference, newest first and at most maxSize()
 * items long.
 */
abstract class SearchHistoryStore<T> {

    abstract fun readPreference(): String

    abstract fun writePreference(newPreference: String)

    abstract fun matchesQuery(thisItem: T, query: String): Boolean

    abstract fun maxSize(): Int

    abstract fun itemType(): Type

    fun getAll(): List<T> {
        val json = readPreference()
        if (json.isEmpty()) return emptyList()
        return Gson().fromJson<ArrayList<T>>(json, itemType()) ?: emptyList()
    }

    // A repeated item moves to the top instead of being listed twice.
    fun add(item: T) {
        val items = (listOf(item) + getAll().filter { it != item }).take(maxSize())
        writePreference(Gson().toJson(items, itemType()))
    }

    fun clear() {
        writePreference("")
    }
}
