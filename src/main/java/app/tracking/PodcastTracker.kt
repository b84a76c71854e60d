/*
 * Sends discover-page analytics through the SDK's track delegate, each event with its own name and
 * parameter map. Episode clicks also add their id to a buffer. flushImpressions sends that buffer
 * as one comma-joined event and then empties it; reset empties it without sending.
 */
package app.tracking

import app.resources.PodcastSdk

/**
 * The discover page's events, sent through the SDK's analytics delegate; carousel impressions are collected and sent
 * together by flushImpressions.
 */
class PodcastTracker {
    private val impressions = ArrayList<String>()

    private fun track(event: String, params: Map<String, Any>) =
        PodcastSdk.sConfig.trackDelegate.trackEvent(event, true, 0L, params)

    fun reset() = impressions.clear()

    fun logPodcastClick(title: String) = track("podcast_click", mapOf("title" to title))

    fun logPlayRecordClick(title: String) = track("play_record_click", mapOf("title" to title))

    fun logCarouselItemClick(title: String) = track("carousel_item_click", mapOf("title" to title))

    fun logDownloadClick(trackingId: String, title: String, downloaded: Boolean) =
        track("episode_download_click", mapOf("id" to trackingId, "title" to title, "downloaded" to downloaded))

    /**
     * The id is buffered before the click event goes out. A repeated id is buffered again.
     */
    fun logEpisodeClick(trackingId: String) = impressions.add(trackingId).also { track("episode_click", mapOf("id" to trackingId)) }

    fun flushImpressions() {
        // An empty buffer sends nothing. Ids "a" and "b" go out as ids = "a,b".
        if (impressions.isNotEmpty()) PodcastSdk.sConfig.trackDelegate.trackEvent("impressions", false, 0L, mapOf("ids" to impressions.joinToString(",")))
        impressions.clear()
    }
}
