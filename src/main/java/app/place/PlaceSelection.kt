package app.place

import app.directions2.PlaceData

/** What a place field holds: nothing yet (the current location where one is used), or a chosen place with its label. */
sealed class PlaceSelection {
    abstract val placeData: PlaceData
    abstract val displayText: String

    object Empty : PlaceSelection() {
        override val placeData = PlaceData()
        override val displayText = ""
    }

    data class Selected(override val placeData: PlaceData, val trimmedLabel: String) : PlaceSelection() {
        override val displayText: String
            get() = trimmedLabel
    }
}
