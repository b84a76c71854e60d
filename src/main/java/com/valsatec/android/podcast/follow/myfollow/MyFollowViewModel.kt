/*
 * Loads the user's follows from PodcastRepository in pages of 20, filtered by the given content
 * types, and publishes them as adapter items through items, with loadingState tracking progress
 * and errors. loadFirstPage runs on construction and resets paging, while requestLoadMore appends
 * further pages. Both share loadJob, offset and reachedEnd, so only one fetch runs at a time.
 * Failures reach one of the two exception handlers, which set the matching error state.
 */
package com.valsatec.android.podcast.follow.myfollow

import adapter.MyFollowAdapterItem
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.model.ContentType
import content.FollowPage
import content.UiOptionsItems
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import repository.PodcastRepository

class MyFollowViewModel constructor(private val types: List<ContentType>) : ViewModel() {
    private val itemsLiveData = MutableLiveData<List<MyFollowAdapterItem>>()
    val items: LiveData<List<MyFollowAdapterItem>> = itemsLiveData

    // -1 until a page has been loaded
    private var offset: Int = -1
    /**
     * Set once a fetch returns an empty page, which stops requestLoadMore until loadFirstPage
     * resets it.
     */
    private var reachedEnd = false

    /**
     * The single in-flight fetch: loadFirstPage cancels it, and requestLoadMore does nothing while
     * it is active.
     */
    private var loadJob: Job? = null

    enum class LoadingState {
        FIRST_LOADING,
        FIRST_LOAD_ERROR,
        LOADING_MORE,
        LOAD_MORE_ERROR,
        LOADED,
    }

    private val loadingStateLiveData = MutableLiveData<LoadingState>()
    val loadingState: LiveData<LoadingState> = loadingStateLiveData

    init {
        loadFirstPage()
    }

    fun loadFirstPage() {
        // Ignores repeated calls while a first load is running, but a running load-more is
        // cancelled and replaced.
        if (loadingStateLiveData.value == LoadingState.FIRST_LOADING) {
            return
        }

        loadJob?.cancel()
        // Resetting offset to -1 makes requestLoadMore return early until the new first page
        // arrives.
        offset = -1
        reachedEnd = false
        loadJob = viewModelScope.launch(FirstLoadErrorHandler()) {
            this@MyFollowViewModel.loadingStateLiveData.value = LoadingState.FIRST_LOADING
            val page = PodcastRepository.fetchFollows(offset = 0, limit = 20, types = types)
            this@MyFollowViewModel.updatePage(page, true)
        }
    }

    fun requestLoadMore() {
        if (offset == -1) {
            return
        }
        if (reachedEnd) {
            return
        }
        val job = loadJob
        if (job != null && job.isActive) {
            return
        }
        loadJob = viewModelScope.launch(LoadMoreErrorHandler()) {
            this@MyFollowViewModel.loadingStateLiveData.value = LoadingState.LOADING_MORE
            // The next fetch starts at whatever offset the previous response reported.
            val page = PodcastRepository.fetchFollows(offset = offset, limit = 20, types = types)
            this@MyFollowViewModel.updatePage(page, false)
        }
    }

    private fun updatePage(page: FollowPage, replace: Boolean) {
        offset = page.offset
        // A page with no items marks the end, even when earlier pages were full.
        reachedEnd = page.items.isEmpty()
        val newItems = page.items.map { it.toAdapterItem() }
        itemsLiveData.value = if (replace) {
            newItems
        } else {
            // Appends to what is already shown, so 20 current items plus 20 new ones gives 40.
            val currentItems = this.itemsLiveData.value ?: emptyList()
            currentItems + newItems
        }
        loadingStateLiveData.value = LoadingState.LOADED
    }

    private fun UiOptionsItems.toAdapterItem(): MyFollowAdapterItem {
        return MyFollowAdapterItem(id, title, type, subtitle, imageUrl, count)
    }

    private inner class FirstLoadErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // Cancellation from loadFirstPage does not reach the handler, so it never shows an
            // error. postValue is used because it can be called from any thread.
            if (viewModelScope.isActive) {
                val state = LoadingState.FIRST_LOAD_ERROR
                Log.e("MyFollowViewModel", state.toString(), exception)
                loadingStateLiveData.postValue(state)
            }
        }
    }

    private inner class LoadMoreErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            if (viewModelScope.isActive) {
                val state = LoadingState.LOAD_MORE_ERROR
                Log.e("MyFollowViewModel", state.toString(), exception)
                loadingStateLiveData.postValue(state)
            }
        }
    }

    companion object
}
