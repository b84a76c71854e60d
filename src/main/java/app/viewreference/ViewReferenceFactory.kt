/*
 * Abstracts how a view reference, and with it its clearing policy, is created.
 */
package app.viewreference

interface ViewReferenceFactory<T> {
    fun create(): ViewReference<T>
}
