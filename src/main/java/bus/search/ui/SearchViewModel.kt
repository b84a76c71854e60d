/*
 * Holds the latest search request as LiveData and exposes it read-only through getSearchType.
 */
package bus.search.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.quatador.mobile.client.android.abu.bus.model.Key

class SearchViewModel : ViewModel() {

    /**
     * Written only by search; the read-only view below is what getSearchType returns.
     */
    private var searchTypeData: MutableLiveData<Key.SearchType> = MutableLiveData()
    private val searchTypeLiveData: LiveData<Key.SearchType> = searchTypeData

    fun getSearchType(): LiveData<Key.SearchType>{
        return searchTypeLiveData
    }

    /**
     * For the four listed actions, publishes a SearchType pairing the query with its action; any
     * other action leaves the value unchanged. It sets value directly, so it must run on the main
     * thread.
     */
    fun search(query: String, action: Key.Action) {
        when (action) {
            Key.Action.SearchCategory-> {
                searchTypeData.value = Key.SearchType(query, action)
            }

            Key.Action.SearchPrefix -> {
                searchTypeData.value = Key.SearchType(query, action)
            }

            Key.Action.SearchSuffix -> {
                searchTypeData.value = Key.SearchType(query, action)
            }

            Key.Action.SearchKeyword -> {
                searchTypeData.value = Key.SearchType(query, action)
            }

            else -> {}
        }
    }
}
