/*
 * Reads the user's followed podcasts from the follows endpoint of the podcast API and mirrors them
 * into the SDK's database. database, client and followPath are getters, so each use reads
 * PodcastSdk.sConfig again and creates a new client. updateSubsFromFollowedByUser replaces the
 * stored rows of the requested types with one API page, while fetchFollows only maps a page into
 * UI items without touching storage.
 */
package repository

import androidx.lifecycle.LiveData
import app.database.PodcastDatabaseProvider
import app.follow.FollowDbItem
import app.follow.FollowState
import app.model.ContentType
import app.model.NotificationFrequency
import app.resources.PodcastSdk
import content.FollowPage
import content.UiOptionsItems
import network.JsonHttpClientFactory
import org.json.JSONObject

/** The podcasts that the user follows: kept in the SDK's database, read from the podcast API. */
object PodcastRepository {
    private val database get() = PodcastDatabaseProvider.getInstance(PodcastSdk.sConfig.context)

    private val client get() = JsonHttpClientFactory.create(PodcastSdk.sConfig.networkConfig.host, useCookies = true)

    private val followPath get() = PodcastSdk.sConfig.networkConfig.nameSpace + "/podcast/follows"

    fun getRecommendedSubs(count: Int, type: ContentType): LiveData<List<FollowDbItem>> =
        database.followDbItemDao().observeFollowed(count, type)

    /** Replaces the stored follows of the given types by the page that the API lists. */
    suspend fun updateSubsFromFollowedByUser(page: Int, pageSize: Int, filterContentTypes: List<ContentType>): List<FollowDbItem> {
        // page is zero-based: page 2 with pageSize 20 requests offset 40.
        val json = client.getJson("$followPath?offset=${page * pageSize}&count=$pageSize")
        val array = json.getJSONArray("follows")
        // toItem types every row PODCAST, so the filter keeps all rows when PODCAST is requested
        // and none otherwise.
        val items = List(array.length()) { toItem(array.getJSONObject(it)) }.filter { it.type in filterContentTypes }
        // If the request or parsing throws first, nothing is deleted; otherwise stored rows of
        // these types from other pages are dropped too.
        database.followDbItemDao().deleteByTypes(filterContentTypes)
        database.followDbItemDao().insertAll(items.toTypedArray())
        return items
    }

    /** A page of the followed items of the given types, as the API lists them. */
    suspend fun fetchFollows(offset: Int, limit: Int, types: List<ContentType>): FollowPage {
        val array = client.getJson("$followPath?offset=$offset&count=$limit").getJSONArray("follows")
        val items = List(array.length()) { toItem(array.getJSONObject(it)) }.filter { it.type in types }
            .map { UiOptionsItems(it.id, it.displayName.orEmpty(), it.type, it.alias, it.imageUrl, it.count) }
        // The next offset counts every returned row, including filtered-out ones: offset 0 with 15
        // rows gives 15.
        return FollowPage(offset + array.length(), items)
    }

    /**
     * Missing text fields become empty strings and a missing count 0; updateTime is the moment of
     * parsing.
     */
    private fun toItem(json: JSONObject) = FollowDbItem(
        id = json.getString("id"),
        type = ContentType.PODCAST,
        displayName = json.optString("title"),
        alias = json.optString("description"),
        imageUrl = json.optString("imageUrl"),
        count = json.optInt("count"),
        isFollowed = if (json.optBoolean("followed")) FollowState.TRUE else FollowState.FALSE,
        notificationFrequency = NotificationFrequency.NONE,
        updateTime = System.currentTimeMillis()
    )
}
