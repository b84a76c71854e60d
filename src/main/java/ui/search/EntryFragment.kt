/*
 * Empty child fragment shown in the search container while the state is ENTRY.
 */
package ui.search

import androidx.fragment.app.Fragment

class EntryFragment: Fragment() {
    override fun onResume() {
        super.onResume()
        isVisible()
    }
}
