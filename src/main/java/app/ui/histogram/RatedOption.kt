/*
 * Exposes a key, a title and a count for each rated option.
 */
package app.ui.histogram

interface RatedOption {
    fun getKey(): String
    fun getTitle(): String
    fun getCount(): Int
}
