/*
 * Shows favorite route groups as pages in a pager, with a banner ad in its own container, all
 * driven by FavoriteRouteViewModel. The view model is fetched in onCreate. onViewCreated installs
 * an empty adapter, starts a reload and observes routes, errors and login state for the view's
 * lifetime. Loaded groups go to RouteGroupPagerAdapter together with the view model's per-group
 * route LiveData. Errors go to the empty view, and login changes may start a re-login flow that
 * reloads afterwards.
 */
package app.favorite.viewmodel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.collection.SparseArrayCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import app.transit.Route
import app.viewreference.FragmentViewReferenceFactory
import app.viewreference.LazyView
import account.relogin.startReLoginFlow
import account.relogin.validateAccount
import ads.tracking.AdTracker
import com.quatador.mobile.client.android.abu.bus.ads.BannerFragment
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException
import com.quatador.mobile.client.android.abu.bus.search.RouteSearchActivity
import com.quatador.mobile.client.android.abu.bus.ui.view.BusEmptyView
import com.quatador.mobile.client.android.abu.bus.ui.view.showError
import app.res.IdIds
import app.res.ResourceIds
import app.res.StringIds

@Suppress("UNUSED_PARAMETER")
class FavoriteRoutesFragment : Fragment() {

    // Dependencies
    private lateinit var viewModel: FavoriteRouteViewModel

    // Properties
    private val viewPager: ViewPager by LazyView(FragmentViewReferenceFactory(this)) {
        // Looked up on first access through requireView, so reading it before onCreateView has
        // returned a view throws IllegalStateException.
        requireView().findViewById(IdIds.y5) as ViewPager
    }
    private val emptyView: BusEmptyView by LazyView(FragmentViewReferenceFactory(this)) {
        requireView().findViewById(IdIds.h) as BusEmptyView
    }

    private val adContainer: FrameLayout by LazyView(FragmentViewReferenceFactory(this)) {
        requireView().findViewById(IdIds.r5) as FrameLayout
    }


    fun reload() {
        viewModel.reload()
    }

    fun selectRoute(route: Route, distance: Int) {
        viewModel.removeRoute(route, distance)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the same instance comes back after a configuration change.
        viewModel = ViewModelProviders.of(this).get(FavoriteRouteViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(StringIds.C, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val fm = childFragmentManager
        // Installed with no groups before the observers are registered, so onGroupsLoaded always
        // finds a RouteGroupPagerAdapter to update.
        viewPager.adapter = RouteGroupPagerAdapter(fm, emptyList(), SparseArrayCompat())
        viewModel.reload()
        viewModel.routes.observe(viewLifecycleOwner) { onGroupsLoaded(it) }
        viewModel.error.observe(viewLifecycleOwner) { onError(it) }

        val loginState = viewModel.loginState
        loginState.observe(viewLifecycleOwner) {
            val activity = activity as? RouteSearchActivity
            // The re-login flow runs only when the host is a RouteSearchActivity; otherwise
            // login-state changes are ignored.
            if (activity != null) {
                activity.startReLoginFlow(it, viewModel) { loggedIn ->
                    reload()
                    // The reload runs whether or not login succeeded; on failure the message waits
                    // until the view lifecycle is resumed.
                    if (!loggedIn) {
                        viewLifecycleOwner.lifecycleScope.launchWhenResumed {
                            activity.showMessage(getString(ResourceIds.Y6), true)
                        }
                    }
                }
            }
        }

        // Using replace rather than add keeps one banner fragment in the ad container when the
        // view is recreated.
        fm.beginTransaction()
                .replace(IdIds.r5, BannerFragment.newInstance(true, screen = AdTracker.Screen.RouteSearch), "LoyaltyPlantProgramActivity.TAG_ADS_FRAGMENT")
                .commit()
    }

    private fun onGroupsLoaded(groups: List<RouteGroupModel>) {
        val viewPager = viewPager
        val adapter = viewPager.adapter
        if (adapter is RouteGroupPagerAdapter) {
            adapter.updateRoutes(groups, viewModel.routeStops)
        }
        // An empty result makes the view model create a default-named group instead of showing an
        // empty state.
        if (groups.isEmpty()) {
            viewModel.createNewGroup(getString(ResourceIds.N2))
        }

        // Hidden on every load, even an empty one, which clears any error shown by onError.
        emptyView.visibility = View.GONE
    }

    private fun onError(error: Throwable?) {
        // A null error does nothing.
        if (error != null) {
            if (error is PreferenceException) {
                // An auth failure validates the account at once, and the error view's retry action
                // validates it again.
                if (error.error?.isAuthFail() == true) {
                    viewModel.validateAccount()
                }
            }
            emptyView.showError(error) {
                viewModel.validateAccount()
            }
        }
    }

    companion object {
        fun create(): FavoriteRoutesFragment {
            return FavoriteRoutesFragment()
        }
    }
}
