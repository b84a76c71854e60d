package app.model

/**
 * Content region of the podcast SDK.
 */
enum class Region {
    TW
}
