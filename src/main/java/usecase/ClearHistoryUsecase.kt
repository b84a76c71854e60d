package usecase

import app.railway.SuggestionPreferenceStore

/**
 * Removes every saved train search.
 */
class ClearHistoryUsecase(
    private val store: SuggestionPreferenceStore = SuggestionPreferenceStore()
) {
    fun execute() {
        store.clear()
    }
}
