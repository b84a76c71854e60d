package podcast.data.item

import org.json.JSONObject

/** A podcast as the podcast API lists it (channels, search). */
data class Episode(
    val id: String,
    val title: String,
    val cover: String,
    val artistName: String,
    val description: String
) {
    constructor(json: JSONObject) : this(
        json.getString("id"),
        json.optString("title"),
        json.optString("imageUrl"),
        json.optString("artistName"),
        json.optString("description")
    )
}

fun parsePodcasts(array: org.json.JSONArray): List<Episode> = List(array.length()) { Episode(array.getJSONObject(it)) }
