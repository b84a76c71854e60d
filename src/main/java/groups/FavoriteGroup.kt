package groups

import entries.FavoriteEntry

/**
 * A named group of favourite stops, kept in favorites.xml as a 'g' element.
 */
class FavoriteGroup(var id: Int, var name: String, val type: Int = 0) {
    var entries: List<FavoriteEntry> = listOf()

    fun add(entry: FavoriteEntry) {
        entries = entries + entry
    }
}
