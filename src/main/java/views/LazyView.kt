package views

import android.view.View
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment

/** The fragment's view with the given id, looked up on first use (after the view is created). */
fun <T : View> Fragment.lazyView(@IdRes id: Int): Lazy<T> =
    lazy(LazyThreadSafetyMode.NONE) { requireView().findViewById<T>(id) }
