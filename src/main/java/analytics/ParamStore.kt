package analytics

open class ParamStore {
    private val values = HashMap<String, Any?>()

    /**
     * This can be true while get() returns null, because a key may hold a null value.
     */
    fun <T> has(key: Key2<T>): Boolean {
        return values.containsKey(key.name)
    }

    operator fun <T> get(key: Key2<T>): T? {
        return values[key.name] as? T
    }

    open fun <T> put(key: Key2<T>, o: T?): T? {
        return values.put(key.name, o) as? T
    }

    class Key2<T> private constructor(@JvmField val name: String) {

        companion object FACTORY {

            fun <T> of(value: String): Key2<T> {
                return Key2(value)
            }
        }
    }
}
