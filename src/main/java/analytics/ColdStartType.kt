/*
 * Names the cold-start variants; each constant carries a snake_case label, and toString returns
 * that label instead of the constant name.
 */
package analytics

enum class ColdStartType(name: String) {
    FRESH_CONTENT("cold_start_fresh_content"),
    NO_CONTENT("cold_start_no_content"),
    STALE_CONTENT("cold_start_stale_content"),
    CONTENT_REFRESH("cold_start_content_refresh");

    private val label: String

    init {
        this.label = name
    }

    override fun toString(): String {
        return label
    }
}
