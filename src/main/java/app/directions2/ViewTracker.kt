package app.directions2

/** The analytics of a place field (search, clear, map); [PlaceViewAnalytics] sends them for its page. */
interface ViewTracker {
    fun trackPlaceSearch()
    fun trackPlaceClear()
    fun trackScreenView()
    fun trackPlaceSelected()
}
