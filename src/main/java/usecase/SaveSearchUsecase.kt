package usecase

import app.railway.SuggestionPreferenceStore
import railway.RouteSearchParams
import railway.Station
import railway.TripDirection

/**
 * Puts a train search at the top of the search history. The direction is not kept.
 */
class SaveSearchUsecase(
    private val store: SuggestionPreferenceStore = SuggestionPreferenceStore()
) {
    fun execute(origin: Station, destination: Station, option: TripDirection) {
        store.add(RouteSearchParams(origin, destination))
    }
}
