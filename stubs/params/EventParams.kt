// Stand-in for the YI13N library's event parameters (params.EventParams). Only the members analytics/* uses.
package params

open class EventParams {
    val pairs = LinkedHashMap<String?, Any?>()

    fun addPair(key: String?, value: Any?) {
        pairs[key] = value
    }
}
