/*
 * Parses a JSON array of entries into Episodes, reading each entry's "data" object.
 */
package podcast.data.item

import org.json.JSONArray

object PodcastListParser {
    fun parse(array: JSONArray): List<Episode> {
        return parseItems(array)
    }

    /**
     * Output keeps the input order, and an empty array yields an empty list.
     */
    private fun parseItems(array: JSONArray): List<Episode> = mutableListOf<Episode>().also { list ->
        repeat(array.length()) { index ->
            // Entries that fail to parse are skipped
            try { list += array.getJSONObject(index).getJSONObject("data").let { Episode(it) }} catch (error: Exception) { }
        }
    }
}
