/*
 * Shows one FavoriteRouteListFragment per route group, working from private copies of the group
 * list and the per-group route LiveData. updateRoutes replaces both copies, and POSITION_NONE then
 * forces every page to be rebuilt.
 */
package app.favorite.viewmodel

import android.view.ViewGroup
import androidx.collection.SparseArrayCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.LiveData
import app.transit.FavoriteRoute
import favoriteroutes.ui.FavoriteRouteListFragment

class RouteGroupPagerAdapter(fm: FragmentManager, routeGroups: List<RouteGroupModel>, routes: SparseArrayCompat<LiveData<List<FavoriteRoute>>>) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private var routeGroups: MutableList<RouteGroupModel> = routeGroups.toMutableList()
    private var routes: SparseArrayCompat<LiveData<List<FavoriteRoute>>> = copyRoutes(routes)

    @Suppress("UNCHECKED_CAST")
    private fun <E> copyRoutes(compat: SparseArrayCompat<E>): SparseArrayCompat<E> {
        return SparseArrayCompat<E>().also {
            for (i in 0 until compat.size()) {
                val key = compat.keyAt(i)
                it.put(key, compat[key] as E)
            }
        }
    }

    fun updateRoutes(routeGroups: List<RouteGroupModel>, routes: SparseArrayCompat<LiveData<List<FavoriteRoute>>>) {
        this.routeGroups = routeGroups.toMutableList()
        this.routes = copyRoutes(routes)

        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return routeGroups.size
    }

    override fun getItem(position: Int): Fragment {

        // Starts with an empty list, because routes arrive through bindRoutes in instantiateItem.
        return FavoriteRouteListFragment.newInstance(ArrayList(), routeGroups[position].groupId)
    }

    override fun getItemPosition(`object`: Any): Int {
        return FragmentStatePagerAdapter.POSITION_NONE
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The fragment may be new or restored from saved state, and both get bound. For groups
        // (3,A),(7,B), position 1 binds routes[7], which is null if 7 has no entry.
        val fragment = super.instantiateItem(container, position)
        val groupId = routeGroups[position].groupId
        if (fragment is FavoriteRouteListFragment) {
            fragment.bindRoutes(routes[groupId], groupId)
        }

        return fragment
    }
}
