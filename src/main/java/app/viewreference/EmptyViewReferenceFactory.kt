/*
 * Creates plain references that no lifecycle clears automatically.
 */
package app.viewreference

class EmptyViewReferenceFactory<T> : ViewReferenceFactory<T> {
    override fun create(): ViewReference<T> {
        return ViewReference()
    }
}
