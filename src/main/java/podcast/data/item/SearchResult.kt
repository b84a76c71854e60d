package podcast.data.item

import org.json.JSONObject

/**
 * Parses episodes from "results" with PodcastListParser and builds a Pagination from "pagination";
 * if either key is missing, a JSONException is thrown.
 */
data class SearchResult(val list: List<Episode>, val pagination: Pagination) {
    constructor(jsonObject: JSONObject) : this(jsonObject.getJSONArray("results").let { PodcastListParser.parse(it) }, Pagination(jsonObject.getJSONObject("pagination")))
}
