/*
 * Runs a paged episode search through a MediaPlaybackController and publishes the rows, the
 * loading phase and the error through LiveData. search starts a new query at offset zero and
 * replaces the list. loadNextPage requests the stored offset and appends to it. Both go through
 * applyResults into results, which the init hook mirrors into listItems. Callbacks drop replies
 * whose query no longer matches searchKeyword. A search asked for before the controller connects
 * is replayed by onConnected.
 */
package app.search.viewmodel

import app.discover.model.ListItem
import viewmodel.BaseViewModel
import model.ErrorState
import model.ErrorType
import android.app.Application
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import podcast.data.item.Episode
import podcast.playback.MediaPlaybackController
import podcast.playback.MediaPlaybackController.DataFetchErrorType
import search.ui.ItemData
import search.ui.toSearchPodcastUIModel
import podcast.data.item.Episode.Companion.from as episodeOf

class SearchResultViewModel(app: Application,
                            serviceConnection: MediaPlaybackController
) : BaseViewModel(app, serviceConnection) {

  /**
   * Holds the rows for the current keyword. It starts as an empty list so that refreshItems and
   * appends can requireNotNull it.
   */
  private val results = MutableLiveData<List<ListItem>>(emptyList())
  val keyword get() = searchKeyword

  private val errorData = MutableLiveData<ErrorState?>()
  val error: LiveData<ErrorState?> = errorData

  private val loadingState = MutableLiveData<LoadingState>()
  val loadingStateData: LiveData<LoadingState> = loadingState

  /**
   * Holds the offset of the next page to request. A value of -1 means the last reply carried no
   * next offset, so loadNextPage stops.
   */
  private var pageOffset = 0
  private var searchKeyword: String? = null

  init {
    // Each change to results is copied into listItems, so observers of listItems see every new
    // page.
    listItems().addSource(results) { refreshItems() }
  }

  fun search(keyword: String) {
    // While the controller is disconnected, the keyword is only stored; onConnected runs the
    // search later.
    if (controller().connected.value != true) {
      searchKeyword = keyword
      return
    }

    if (keyword.isBlank()) return
    // A repeat of the same keyword is ignored while its first page is still loading.
    if (loadingState.value == LoadingState.FIRST_LOADING && keyword == searchKeyword) return

    searchKeyword = keyword
    pageOffset = 0
    errorData.value = null
    loadingState.value = LoadingState.FIRST_LOADING

    controller().search(
        keyword,
        pageOffset,
        object : MediaBrowserCompat.SearchCallback() {
          override fun onSearchResult(query: String,
                                      extras: Bundle?,
                                      items: List<MediaBrowserCompat.MediaItem>) {
            // Drops replies for a keyword that a newer search has since replaced.
            if (query != searchKeyword) return
            applyResults(
                extras?.getInt("key_page_next_offset", -1) ?: -1,
                ArrayList<ListItem>().apply {
                  // Bundle.getInt returns 0 for a missing key, so a count header is added whenever
                  // extras is non-null.
                  extras?.getInt("key_pagination_results_total")
                      ?.let { nrSearchItems ->
                        add(ItemData(nrSearchItems))
                      }
                  // Items that episodeOf cannot turn into an episode are left out.
                  addAll(items.mapNotNull { item ->
                    episodeOf(item)?.toSearchPodcastUIModel()
                  })
                },
                true
            )
          }

          override fun onError(query: String, extras: Bundle?) {
            if (query != searchKeyword) return
            errorData.value =
                toErrorState(extras?.getSerializable("key_data_fetch_error") as? DataFetchErrorType)
            loadingState.value = LoadingState.FIRST_LOAD_ERROR
          }
        }
    )
  }

  fun loadNextPage() {
    if (controller().connected.value != true) return

    val currentQuery = searchKeyword ?: return
    // No request is made once the last page is reached or while any load is running, so the same
    // page is not fetched twice.
    if (pageOffset == -1
        || loadingState.value == LoadingState.FIRST_LOADING
        || loadingState.value == LoadingState.LOADING_MORE) {
      return
    }

    loadingState.value = LoadingState.LOADING_MORE
    controller().search(
        currentQuery,
        pageOffset,
        object : MediaBrowserCompat.SearchCallback() {
          override fun onSearchResult(query: String,
                                      extras: Bundle?,
                                      items: List<MediaBrowserCompat.MediaItem>) {
            // The page is applied only if the keyword is unchanged since the request; otherwise
            // the reply is discarded.
            if (query == keyword) {
              applyResults(
                  extras?.getInt("key_page_next_offset", -1) ?: -1,
                  items
                      .mapNotNull { item ->
                        episodeOf(item)?.toSearchPodcastUIModel()
                      },
                  false
              )
            }
          }

          override fun onError(query: String, extras: Bundle?) {
            if (query == keyword) {
              errorData.value =
                  toErrorState(extras?.getSerializable("key_data_fetch_error") as? DataFetchErrorType)
              loadingState.value = LoadingState.LOAD_MORE_ERROR
            }
          }
        }
    )
  }

  /**
   * Reruns the stored keyword, either one remembered while disconnected or the current one after a
   * reconnect.
   */
  override fun onConnected(connection: MediaPlaybackController) {
    searchKeyword?.let { search(it) }
  }

  override fun refreshItems() {
    // map hands listItems a new list rather than the instance held in results.
    listItems().value = requireNotNull(results.value).map { it }
  }

  /**
   * Stores the next offset, then either replaces the rows or appends to them. For example, 20
   * existing rows plus a 10-row page give 30, and a next offset of -1 ends paging.
   */
  private fun applyResults(page: Int, list: List<ListItem>, override: Boolean) {
    pageOffset = page
    results.value = if (override) list else requireNotNull(results.value) + list
    loadingState.value = LoadingState.LOADED
  }

  /**
   * A missing error type is reported as an API request error, the same as DATA_FETCH_FAIL.
   */
  private fun toErrorState(fetchError: DataFetchErrorType?) = when (fetchError) {
    null -> ErrorState(ErrorType.API_REQUEST_ERROR)
    DataFetchErrorType.NETWORK_NOT_AVAILABLE -> ErrorState(ErrorType.NO_INTERNET)
    DataFetchErrorType.DATA_FETCH_FAIL -> ErrorState(ErrorType.API_REQUEST_ERROR)
  }

  /**
   * The FIRST_ states come from search and the MORE states from loadNextPage, so a failed first
   * page can be told apart from a failed append.
   */
  enum class LoadingState {
    FIRST_LOADING,
    FIRST_LOAD_ERROR,
    LOADING_MORE,
    LOAD_MORE_ERROR,
    LOADED
  }

  class SearchResultViewModelFactory(private val application: Application,
                                     private val serviceConnection: MediaPlaybackController)
    : ViewModelProvider.NewInstanceFactory() {
    /**
     * Builds a SearchResultViewModel for whatever modelClass is requested and casts it to T.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        SearchResultViewModel(application, serviceConnection) as T
  }
}
