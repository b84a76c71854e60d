// Stand-in for the podcast SDK's search bar (an outside SDK that no registry serves): a text field with the members
// that ui.search.SearchControlFragment calls.
package com.valsatec.android.podcast.ui.search

import android.content.Context
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import androidx.annotation.StringRes

class SearchBarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val editText = EditText(context).apply {
        isSingleLine = true
        imeOptions = EditorInfo.IME_ACTION_SEARCH
    }

    init {
        addView(editText, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    val text: String get() = editText.text.toString()

    fun setText(text: String?) = editText.setText(text)

    fun setSelection(index: Int) = editText.setSelection(index)

    fun setHintText(@StringRes hint: Int) = editText.setHint(hint)

    fun setOnInputFocusChangeListener(listener: View.OnFocusChangeListener) {
        editText.onFocusChangeListener = listener
    }

    fun setEditTextOnKeyListener(listener: View.OnKeyListener) = editText.setOnKeyListener(listener)

    fun addTextWatcher(watcher: TextWatcher) = editText.addTextChangedListener(watcher)

    /** Redraws the bar for its text (nothing to redraw in the stand-in). */
    fun refresh() = Unit

    fun onSearchSubmitted() = editText.clearFocus()

    fun onWindowFocusGained() {
        editText.requestFocus()
    }

    override fun clearFocus() {
        editText.clearFocus()
        super.clearFocus()
    }
}
