/*
 * Loads pages of breaking news for one list and exposes them to the UI as one stream state.
 * fetchNews starts a coroutine that either fetches the first page or posts the pagination from the
 * last response. A successful result lands in newsLiveData, whose mediator source appends the
 * mapped messages to the accumulated list. Failures, whether thrown or returned as empty results,
 * go to errorLiveData and become an error state that keeps the messages already loaded. Loading
 * states are written to the same mediator before each fetch starts.
 */
package app.breakingnews

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.bus.ui.RefreshState
import app.bus.ui.StreamState
import com.quatador.mobile.client.android.abu.bus.model.BreakingNews
import com.quatador.mobile.client.android.abu.bus.model.Message
import com.quatador.mobile.client.android.abu.bus.model.toBreakingPagination
import com.yahoo.mobile.client.share.logging.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import news.breaking2.BreakingNewsApi

class BreakingNewsViewModel(
    private val service: BreakingNewsApi,
    private val listId: String,
) : ViewModel() {
    /**
     * Holds the last successful response, whose pagination drives the next page request.
     */
    private val newsLiveData: MutableLiveData<BreakingNews> = MutableLiveData()
    private val errorLiveData: MutableLiveData<Throwable> = MutableLiveData()
    /**
     * Messages gathered across pages; they are cleared only by a refresh, once its request has
     * returned.
     */
    private var messages: MutableList<Message> = mutableListOf()
    /**
     * Logs exceptions that escape the fetch coroutine and turns them into the error state.
     */
    private val exceptionHandler: CoroutineExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Log.info(TAG, exception)
            errorLiveData.postValue(exception)
        }
    }

    private var fetchJob: Job? = null

    /**
     * Each response appends its messages and reports more data only if that page was non-empty, so
     * an empty page stops paging. Any error re-emits the current messages with no more data.
     */
    internal val messagesLiveData: LiveData<StreamState<Message>> = MediatorLiveData<StreamState<Message>>().apply {
        this.addSource(newsLiveData) { news ->
            BreakingNewsMapper.toMessages(news).let { newMessages ->
                this@BreakingNewsViewModel.messages.addAll(newMessages)
                this.value = StreamState(
                    viewState = RefreshState.LoadingSuccess,
                    data = this@BreakingNewsViewModel.messages.toImmutableList(),
                    hasMoreData = newMessages.isNotEmpty(),
                )
            }
        }
        this.addSource(errorLiveData) {
            this.value = StreamState<Message>(
                viewState = RefreshState.Error,
                data = this@BreakingNewsViewModel.messages.toImmutableList(),
                hasMoreData = false,
            )
        }
    }

    fun fetchNews(limit: Int = 200, count: Int = 10, refresh: Boolean = false) {
        if (refresh) {
            // A refresh abandons any page load still running before it requests the first page
            // again.
            fetchJob?.cancel()
            updateLoadingState(isRefresh = true)
            startNewFetchNewsJob(isRefresh = true, limit = limit, count = count)
        } else {
            // Without refresh, a fetch starts only when none is active, so repeated load-more
            // calls made during a load are ignored.
            if (fetchJob == null || fetchJob?.isActive == false) {
                updateLoadingState(isRefresh = false)
                startNewFetchNewsJob(isRefresh = false, limit = limit, count = count)
            }
        }
    }

    private fun startNewFetchNewsJob(isRefresh: Boolean, limit: Int, count: Int) {
        fetchJob = this.viewModelScope.launch(exceptionHandler) {
            // The pagination is read when the job starts; with no earlier response, even a
            // non-refresh fetch requests the first page.
            val pagination = this@BreakingNewsViewModel.newsLiveData.value?.data?.blendedStream?.pagination
            // A failing request is treated like an empty result and reported below
            val newNews = try {
                if (!isRefresh && pagination != null)
                    this@BreakingNewsViewModel.service.postBreakingNews(listId = listId, snippetCount = count, json = pagination.toBreakingPagination())
                        .getOrNull()
                else
                    this@BreakingNewsViewModel.service.getBreakingNews(listId = listId, count = limit, snippetCount = count)
                        .getOrNull()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // Clearing after the request returns keeps old messages visible during a pull refresh.
            // If the refresh fails, the error state then shows an empty list.
            if (isRefresh) this@BreakingNewsViewModel.messages.clear()
            if (newNews != null) {
                this@BreakingNewsViewModel.newsLiveData.value = newNews
            } else {
                Log.error(TAG, "Get news api failed")
                // The null payload is enough, since the mediator source reacts to the emission and
                // ignores the value.
                this@BreakingNewsViewModel.errorLiveData.postValue(null)
            }
        }
    }

    private fun updateLoadingState(isRefresh: Boolean) {
        // With no messages yet, any fetch shows the initial loading state. With messages, only a
        // refresh shows pull-refresh, and a next-page load emits nothing here.
        if (this@BreakingNewsViewModel.messages.isEmpty()) {
            (this@BreakingNewsViewModel.messagesLiveData as? MutableLiveData)?.value = StreamState(
                viewState = RefreshState.InitLoading,
                data = null,
                hasMoreData = false,
            )
        } else if (isRefresh) {
            (this@BreakingNewsViewModel.messagesLiveData as? MutableLiveData)?.value = StreamState(
                viewState = RefreshState.PullRefresh,
                data = this@BreakingNewsViewModel.messages.toImmutableList(),
                hasMoreData = true,
            )
        }
    }

    companion object {
        private val TAG = BreakingNewsViewModel::class.java.simpleName
    }
}
