/*
 * Lists why a place search came back empty: no remote result, no history match, or a remote error.
 */
package app.place2

@Suppress("EnumEntryName")
enum class PlaceSearchError() {
    PLACE_SEARCH_NO_REMOTE_RESULT, PLACE_SEARCH_NO_HISTORY_RESULT, PLACE_SEARCH_REMOTE_ERROR;
}
