/*
 * Keeps the search keyword and the screen state in a SavedStateHandle, so both survive process
 * recreation, and exposes them as LiveData. A text change stores the keyword and moves to HINT.
 * Releasing Search or Enter with a non-blank keyword moves to RESULT. initState sets ENTRY only
 * when nothing was restored.
 */
package ui.search

import android.view.KeyEvent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

/**
 * SearchViewModel used by SearchControlFragment, scoped to the hosting activity.
 */
class SearchViewModel(private val savedStateHandle: SavedStateHandle) : ViewModel() {
    companion object {
        private const val KEY_KEYWORD = "KEY_KEYWORD"
        private const val KEY_STATE = "KEY_STATE"
    }

    enum class SearchState {
        ENTRY, //進入搜尋畫面, 顯示EntryFragment
        HINT, //輸入關鍵字中
        RESULT; //執行搜尋, 顯示結果
    }

    private val keywordLiveData: LiveData<String> = savedStateHandle.getLiveData(KEY_KEYWORD)
    fun onTextChanged(s: CharSequence?) {
        // Only a real change stores the keyword and sets HINT. Equal text leaves the state as it
        // is.
        if (!keywordLiveData.value.equals(s.toString())) {
            saveKeyword(s.toString())
            state.value = SearchState.HINT
        }
    }

    fun onKeyEvent(
        keyCode: Int,
        event: KeyEvent,
        onPreStartSearch: (keyword: String) -> Unit
    ): Boolean {
        // A null keyword returns false, so the key is not consumed. Only the key-up is acted on,
        // so one press submits once.
        return keywordLiveData.value?.let {
            if (it.isNotBlank() && (keyCode == KeyEvent.KEYCODE_SEARCH
                        || keyCode == KeyEvent.KEYCODE_ENTER)
                && event.action == KeyEvent.ACTION_UP
            ) {
                onPreStartSearch(it)
                submitKeyword(it)
                true
            } else {
                false
            }
        } ?: false
    }

    val keyword: LiveData<String>
        get() {
            return keywordLiveData
        }

    /**
     * Each access calls getLiveData with the same key, which gives back the handle's single
     * LiveData for that key, so observers and setters share it.
     */
    val state: MutableLiveData<SearchState>
        get() {
            return savedStateHandle.getLiveData(KEY_STATE)
        }

    fun initState() {
        if (state.value == null) {
            state.value = SearchState.ENTRY
        }
    }

    /**
     * The keyword is saved before RESULT is set, so the fragment's state observer reads the new
     * keyword.
     */
    private fun submitKeyword(keyword: String) {
        saveKeyword(keyword)
        state.value = SearchState.RESULT
    }

    fun saveKeyword(s: String) {
        savedStateHandle.set(KEY_KEYWORD, s)
    }
}
