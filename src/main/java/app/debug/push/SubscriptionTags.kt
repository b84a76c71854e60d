/*
 * Holds subscription tag names, with optional display names paired by index.
 */
package app.debug.push

data class SubscriptionTags(val tagNames: List<String>?, val displayNames: List<String?>? = null) {
    override fun toString() = "Subscriptions(tagNames=$tagNames, displayNames=$displayNames)"
}
