/*
 * Clears its held value when the supplied lifecycle reaches destroy, and registers itself as an
 * observer on construction.
 */
package app.viewreference

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class LifecycleViewReference<T>(lifecycle: Lifecycle) : ViewReference<T>(), LifecycleObserver {
    init {
        lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        clear()
    }
}
