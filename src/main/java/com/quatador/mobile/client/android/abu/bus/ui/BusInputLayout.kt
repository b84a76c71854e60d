/*
 * A Material text input layout that creates its own edit text, adds it as its child and exposes
 * its text. isValid checks the text on demand against two rules, NotBlank and then MaxLength, each
 * backed by an InputLimit. It sets the layout's error to the message found, or clears it. Focus
 * listeners are kept in a list and fed from a single listener on the edit text. The keyboard
 * helpers act on that same edit text.
 */
package com.quatador.mobile.client.android.abu.bus.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.widget.doAfterTextChanged
import bus.ui.view.InputLimit
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * A text input that checks its text against [validators] and shows the first failing message as
 * its error.
 */
class BusInputLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = com.google.android.material.R.attr.textInputStyle
) : TextInputLayout(context, attrs, defStyleAttr) {

    private val input = TextInputEditText(getContext())
    private val focusListeners = mutableListOf<View.OnFocusChangeListener>()

    /**
     * The order decides which message is reported when both rules fail.
     */
    private val validators: List<Validator> = listOf(Validator.NotBlank(), Validator.MaxLength())

    var text: String
        get() = input.text?.toString().orEmpty()
        set(value) = input.setText(value)

    init {
        addView(input)
        // The list is copied before dispatch, so a listener can remove itself during the callback
        // without a ConcurrentModificationException.
        input.setOnFocusChangeListener { v, hasFocus -> focusListeners.toList().forEach { it.onFocusChange(v, hasFocus) } }
    }

    fun isValid(): Boolean {
        val message = validators.firstErrorMessage(context, text)
        // An empty message means no rule failed, and null clears any error shown before.
        error = message.ifEmpty { null }
        return message.isEmpty()
    }

    fun addOnTextChangedListener(listener: () -> Unit) {
        // Each call adds another watcher; nothing here removes them.
        input.doAfterTextChanged { listener() }
    }

    fun addOnFocusChangeListener(listener: View.OnFocusChangeListener) {
        focusListeners.add(listener)
    }

    fun removeOnFocusChangeListener(listener: View.OnFocusChangeListener) {
        focusListeners.remove(listener)
    }

    fun requestInputFocus() {
        input.requestFocus()
    }

    fun showKeyboard() {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyboard() {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(input.windowToken, 0)
    }

    /**
     * A rule on the input text, backed by the [InputLimit] of the Compose input.
     */
    open class Validator(private val limit: InputLimit) {
        fun isValid(value: String?): Boolean = limit.isValid(value)

        fun getErrorMessage(context: Context): String = limit.describe(context)

        class NotBlank : Validator(InputLimit.RequiredHint())

        class MaxLength : Validator(InputLimit.CountLimit())
    }
}
