package podcast.data.item

import org.json.JSONObject

/** Where the next page of a list starts; -1 when there is none. */
data class Pagination(val total: Int, val nextOffset: Int) {
    constructor(json: JSONObject) : this(json.optInt("total"), json.optInt("nextOffset", -1))
}
