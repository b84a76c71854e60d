package app.history

import com.google.gson.Gson
import java.lang.reflect.Type

/** A search history kept as a JSON list in one preference: newest first, at most [maxSize] items, searchable. */
abstract class LocalHistory<T> {
    abstract fun getStorageKey(): String
    abstract fun setStorageKey(newPreference: String)
    abstract fun contain(thisItem: T, query: String): Boolean
    abstract val type: Type
    abstract val maxSize: Int

    fun getAll(): List<T> {
        val json = getStorageKey()
        if (json.isEmpty()) return emptyList()
        return Gson().fromJson<ArrayList<T>>(json, type) ?: emptyList()
    }

    /** An item added again moves to the top. */
    fun add(item: T) {
        setStorageKey(Gson().toJson((listOf(item) + getAll().filter { it != item }).take(maxSize), type))
    }

    fun search(query: String): List<T> = getAll().filter { contain(it, query) }

    fun clear() = setStorageKey("")
}
