package app.extensions

import android.text.SpannableStringBuilder
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.quatador.mobile.client.android.abu.bus.model.Key

/**
 * Apply the given key input to this state.
 *
 * @param key The typed key in the keypad or delete.
 * @return The new state after applying the input.
 */
fun TextFieldValue.applyKeyInput(key: Key) : TextFieldValue {
    // min and max keep a reversed selection in order, so start is never after end.
    val selectionStart = selection.min
    val selectionEnd = selection.max
    val text = text
    val builder = SpannableStringBuilder(text)
    return when(key.input) {
        Key.Input.Append -> {

            // No selection, collapsed mode: insert the data at the selectionStart.
            // Otherwise replace the selection with the data.
            if (selectionStart == selectionEnd) {
                builder.insert(selectionStart, key.data)
            } else {
                builder.replace(selectionStart, selectionEnd, key.data)
            }

            val newText = builder.toString()
            // The cursor lands right after the inserted key.data, advancing by its length.
            val newSelection = TextRange(selectionStart + key.data.length, selectionStart + key.data.length)
            TextFieldValue(newText, newSelection)
        }
        Key.Input.Replace -> {
            val newText = key.data
            // The whole text is replaced and the cursor goes to its end.
            val newSelection = TextRange(newText.length)
            TextFieldValue(newText, newSelection)
        }
        Key.Input.Delete -> {
            if (selectionStart == selectionEnd) {
                // A collapsed cursor at position 0 returns this state unchanged.
                if (selectionStart > 0) {
                    // If there is no selection, delete the
                    // character before the selection.
                    builder.delete(selectionStart - 1, selectionStart)
                    val newText = builder.toString()
                    // Example: "123" with the cursor at 2 becomes "13" with the cursor at 1.
                    val newSelection = TextRange(selectionStart - 1)
                    TextFieldValue(newText, newSelection)
                } else {
                    // Cursor is at start position.
                    // Can't delete any character.
                    this
                }
            } else {
                // selection, delete it
                builder.delete(selectionStart, selectionEnd)
                val newText = builder.toString()
                // The cursor collapses to where the removed range began.
                val newSelection = TextRange(selectionStart)
                TextFieldValue(newText, newSelection)
            }
        }
        // A key without an input kind leaves the state unchanged.
        null -> this
    }
}
