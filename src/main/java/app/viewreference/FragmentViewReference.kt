/*
 * Holds a view only as long as a fragment's view lifecycle lasts, clearing the stored value when
 * that view lifecycle is destroyed.
 */
package app.viewreference

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.Observer

class FragmentViewReference<T>(fragment: Fragment) : ViewReference<T>(), LifecycleObserver {

    init {
        // Observing the owner LiveData registers this object on every new view lifecycle, not just
        // the first.
        fragment.viewLifecycleOwnerLiveData.observe(fragment, Observer { viewLifecycleOwner ->
            viewLifecycleOwner?.lifecycle?.addObserver(this@FragmentViewReference)
        })
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        clear()
    }
}
