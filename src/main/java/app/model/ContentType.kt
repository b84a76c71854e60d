package app.model

/**
 * Kind of followed content; stored by name in the follow table.
 */
enum class ContentType {
    PODCAST
}
