/*
 * A mutable holder for a nullable value; clearing it or setting null empties it.
 */
package app.viewreference

open class ViewReference<T>(private var view: T? = null) {
    fun clear() {
        view = null
    }

    fun get() = view

    fun set(v: T?) {
        view = v
    }

}
