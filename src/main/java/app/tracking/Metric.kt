package app.tracking

/**
 * The podcast pages whose time the SDK measures; AnalyticsTracker.durations gives a value for each.
 */
enum class Metric {
    MINI_PLAYER,
    DISCOVERY_PAGE,
    PODCAST_PAGE,
    EPISODE_PAGE,
    MY_FOLLOW_PAGE,
    SEARCH_ASSIST_PAGE,
    SEARCH_RESULT_PAGE,
}
