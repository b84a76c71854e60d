package tracking

import app.resources.PodcastSdk

/** The podcast search's events, sent through the SDK's analytics delegate. */
class CookieEvent {
    fun trackSearch(keyword: String) = PodcastSdk.sConfig.trackDelegate.trackEvent("podcast_search", true, 0L, mapOf("keyword" to keyword))

    fun trackClear() = PodcastSdk.sConfig.trackDelegate.trackEvent("podcast_search_clear", true, 0L, emptyMap())
}
