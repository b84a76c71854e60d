/*
 * Creates references that are cleared whenever the fragment's view is destroyed.
 */
package app.viewreference

import androidx.fragment.app.Fragment

class FragmentViewReferenceFactory<T>(private val fragment: Fragment) : ViewReferenceFactory<T> {
    override fun create(): ViewReference<T> {
        return FragmentViewReference(fragment)
    }
}
