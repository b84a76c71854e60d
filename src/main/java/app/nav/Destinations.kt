package app.nav

/**
 * The kinds of podcast page that a destination opens (app.nav2's destinations carry one each).
 */
object Destinations {
    enum class DestinationType {
        DISCOVER,
        AUDIO,
        PODCAST,
        SEARCH
    }
}
