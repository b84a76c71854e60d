package analytics

/**
 * Collects the extras of an app event; a null value leaves its key out.
 */
class ExtrasBuilder {
    private val extras = LinkedHashMap<String, String>()

    fun put(key: String, value: String?) {
        if (value != null) {
            extras[key] = value
        }
    }

    fun put(key: LogKey, value: String?) = put(key.key, value)

    fun put(key: LogExtraKey, value: String?) = put(key.key, value)

    fun set(key: LogKey, value: String?) = put(key, value)

    fun setString(key: LogExtraKey, value: String?) = put(key, value)

    fun putExtra(key: LogExtraKey, value: String?) = put(key, value)

    fun build(): Map<String, String> = extras
}
