package usecase

import app.railway.SuggestionPreferenceStore
import railway.RouteSearchParams

/**
 * Lists the saved train searches, newest first.
 */
class CapabilitySource(
    private val store: SuggestionPreferenceStore = SuggestionPreferenceStore()
) {
    fun execute(): List<RouteSearchParams> = store.getAll()
}
