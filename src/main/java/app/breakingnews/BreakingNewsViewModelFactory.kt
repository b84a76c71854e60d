/*
 * Builds a BreakingNewsViewModel from the given service and list id whatever class is asked for,
 * so the unchecked cast holds only for that view model or its supertypes.
 */
package app.breakingnews

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import news.breaking2.BreakingNewsApi

class BreakingNewsViewModelFactory(
    breakingNewsAPIService: BreakingNewsApi,
    private val listId: String,
) : ViewModelProvider.Factory {

    private val service: BreakingNewsApi = breakingNewsAPIService

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return BreakingNewsViewModel(service = this.service, listId = this.listId) as T
    }
}
