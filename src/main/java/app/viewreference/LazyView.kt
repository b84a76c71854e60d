package app.viewreference

import kotlin.reflect.KProperty

/**
 * Create a view with viewReferenceFactory
 * It will lazily read view from ViewReference,
 * And initialise view when ViewReference is empty
 */
open class LazyView<T>(
    private val viewReferenceFactory: ViewReferenceFactory<T> = EmptyViewReferenceFactory(),
    private val initializer: () -> T
) {
    private var viewReference: ViewReference<T>? = null

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        if (viewReference == null) {
            // The reference is created on first read, so unused properties never call the factory.
            viewReference = viewReferenceFactory.create()
        }
        val view = viewReference?.get()
        // After a clear, the next read runs the initializer again. An initializer returning null
        // runs on every read.
        if (view == null) {
            val initialView = initializer()
            viewReference?.set(initialView)
            return initialView
        }
        return view
    }
}
