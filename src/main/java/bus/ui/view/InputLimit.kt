/*
 * Validation rules for text input, each able to check a value and to describe itself as a
 * localized hint; required limits reject empty text, and length limits cap the character count.
 */
package bus.ui.view

import android.content.Context
import bus.R

sealed interface InputLimit {

    /**
     * Describes this limit for display.
     */
    fun describe(context: Context): String

    /**
     * Whether the value satisfies this limit.
     */
    fun isValid(value: String?): Boolean

    abstract class RequiredLimit : InputLimit {
        final override fun isValid(value: String?): Boolean {
            // Null and the empty string both fail.
            return !value.isNullOrEmpty()
        }
    }

    class RequiredHint : RequiredLimit() {
        override fun describe(context: Context): String {
            return context.getString(R.string.required)
        }
    }

    abstract class LengthLimit(
        private val maxLength: Int = 35
    ) : InputLimit {

        abstract fun describeLength(context: Context, length: Int): String

        final override fun describe(context: Context): String {
            return describeLength(context, maxLength)
        }

        final override fun isValid(value: String?): Boolean {
            // Null counts as empty and passes; with the default cap of 35, a 36-character value
            // fails.
            return value.orEmpty().length <= maxLength
        }
    }

    /**
     * Uses the default cap, so its hint is formatted with 35.
     */
    class CountLimit : LengthLimit() {
        override fun describeLength(context: Context, length: Int): String {
            return context.getString(R.string.max_length_hint, length)
        }
    }
}
