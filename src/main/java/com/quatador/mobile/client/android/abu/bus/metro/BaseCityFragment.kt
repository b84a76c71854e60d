package com.quatador.mobile.client.android.abu.bus.metro

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.quatador.mobile.client.android.abu.bus.metro.ui.MetroTab

abstract class BaseCityFragment : Fragment {

    constructor(city: String) : super() {
        val args = Bundle()
        args.putString(CITY_KEY, city)
        arguments = args
    }

    /**
     * No-argument constructor, needed so the framework can recreate the fragment; the city then
     * comes back through the restored arguments.
     */
    constructor() : super()

    /**
     * Overrides setArguments to copy the city already held in the fragment's arguments into the given bundle
     * (if both exist) before setting it.
     */
    override fun setArguments(args: Bundle?) {
        val fragmentArgs = arguments?.getString(CITY_KEY)
        // The incoming bundle is changed in place, so a bundle set later never replaces the city
        // already held.
        if (fragmentArgs != null && args != null) {
            args.putString(CITY_KEY, fragmentArgs)
        }
        super.setArguments(args)
    }

    /**
     * Null when no arguments were set or they hold no city.
     */
    fun getCity(): String? {
        return arguments?.getString(CITY_KEY)
    }

    open fun hideTab(metroTab: MetroTab) {}

    /** Sets up the host's fare tab for this city; by default the tab is hidden. */
    open fun init(metroTab: MetroTab) = hideTab(metroTab)

    abstract fun onSelectedIndex(selectedIndex: Int)

    companion object {
        // Prefixed with the class name so the key cannot clash with other entries in the same
        // bundle.
        private val CITY_KEY = BaseCityFragment::class.java.canonicalName + ".city.name"
    }

}
