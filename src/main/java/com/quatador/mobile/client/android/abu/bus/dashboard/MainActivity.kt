/*
 * Each activity opens its own Koin scope, passes itself as the parameter of every controller it
 * takes from it, and closes the scope in onDestroy. onCreate binds the icon wall and ticker to
 * their views, links the favourites pager and tabs to FavoritesViewModel pages, and starts the
 * news, promotion and upload calls of DashboardViewModel. Launch and new intents pass through a
 * chain of intent handlers. A favourites link is kept as a selection function and applied whenever
 * pages arrive, until it yields a valid tab.
 */
package com.quatador.mobile.client.android.abu.bus.dashboard

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.activity2.BaseActivity
import app.alert.AlertItemBuilder
import app.alert.StopActionsHelper
import app.config.ScaffoldConfig
import app.dashboard.DashboardViewModel
import app.dashboard.Tracker
import app.dashboard2.BreakingNewsPresenter
import app.dashboard2.DashboardMenuController
import app.dashboard2.IconWallController
import app.dashboard2.WidgetCardController
import app.dashboard2.WidgetVisibilityController
import app.dialog.ChoiceDialogFragment
import app.dialog.CommonDialogFragment
import app.extensions.openUrl
import app.extensions.showErrorDialog
import app.extensions.startActivitySafely
import app.remoteconfig.RemoteConfig
import app.res.R
import app.res.ResourceIds
import app.settings.ActivityIntentHandler
import app.settings.AnnouncementIntentHandler
import app.settings.DataIntentHandler
import app.settings.DeepLinkIntentHandler
import app.settings.IdUriIntentHandler
import app.settings.IntentHandler
import app.settings.RouteReportIntentHandler
import app.settings.SettingsHelper
import app.settings.WebUrlIntentHandler
import app.upgrade.ForceUpgradeInfo
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixAccountManager
import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesRecyclerView
import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesViewModel
import com.quatador.mobile.client.android.abu.bus.loyalty.program.LoyaltyPlantProgramActivity
import com.quatador.mobile.client.android.abu.bus.nearby.NearbyActivity
import com.quatador.mobile.client.android.abu.bus.search.RouteSearchComposeActivity
import com.quatador.mobile.client.android.abu.bus.settings.SettingsActivity
import com.quatador.mobile.client.android.abu.bus.favorites.bindEmptyView
import com.quatador.mobile.client.android.abu.bus.ui.view.BusEmptyView
import estimation.BusEstimation
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

/**
 * The main screen: the breaking-news ticker, the icon wall, the options menu, the popups and the
 * favourite stop groups as tabs. Its controllers are the ones of the SplashActivity scope of
 * app/di2/AppModules.kt; this screen is their host and hands itself to them as their params.
 */
class MainActivity : BaseActivity(), DashboardMenuController.LayoutConfig, BreakingNewsPresenter.BreakingNewsNavigator,
    IconWallController.IconWallNavigator, WidgetCardController.Params, WidgetVisibilityController.Params,
    DashboardPopupControl.PopupHost, FavoritesRecyclerView.FavoriteActionListener {

    /**
     * A new scope for this instance, created with the activity and closed in onDestroy, so the
     * controllers do not outlive this screen.
     */
    private val scope = getKoin().createScope<SplashActivity>()

    // Lazy, because ForceUpgradeCallbacks may ask for a popup while super.onCreate is still running.
    private val popupControl: DashboardPopupControl by lazy { scope.get { parametersOf(this) } }
    private lateinit var iconWallCtrl: IconWallController
    private lateinit var menuCtrl: DashboardMenuController
    private lateinit var breakingNewsPresenter: BreakingNewsPresenter
    private lateinit var visibilityCtrl: WidgetVisibilityController
    /**
     * First read in onResume.
     */
    private val tracker: Tracker by lazy { scope.get() }

    /**
     * Both news list ids come from remote config when the view model is first created.
     */
    private val dashboardViewModel: DashboardViewModel by viewModel {
        parametersOf(RemoteConfig.newsList.breakingNewsListId, RemoteConfig.newsList.topNewsListId)
    }
    private lateinit var favoritesViewModel: FavoritesViewModel
    private val favoritePages = FavoritePagesAdapter()
    private lateinit var favoritesPager: ViewPager2

    /**
     * A favourites link can come before the pages have loaded, so its selection waits for them.
     */
    private var favoritesSelection: (List<FavoritesViewModel.FavoritePage>) -> Int = { -1 }

    /**
     * Each handler wraps the next one: announcement outermost, web URL innermost with no next
     * handler.
     */
    private val intentHandler: IntentHandler = AnnouncementIntentHandler(DeepLinkIntentHandler(DataIntentHandler(
        ActivityIntentHandler(IdUriIntentHandler(RouteReportIntentHandler(WebUrlIntentHandler(null)))))))

    /**
     * Both flags are read from settings on each access, so the new layout follows simple mode.
     */
    override val isNewLayoutEnabled: Boolean
        get() = isSimpleMode

    override val isSimpleMode: Boolean
        get() = SettingsHelper(this).isSimpleMode

    /**
     * Null, meaning no banner, unless remote config turns dashboard banners on.
     */
    override fun createBannerConfig(): ScaffoldConfig? =
        if (RemoteConfig.isDashboardBannerAdsEnabled) super.createBannerConfig() else null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dashboard_main)
        // BaseActivity's toolbar goes up; the main screen is the top, with nothing above it.
        supportActionBar?.setDisplayHomeAsUpEnabled(false)

        // The two controllers the menu and the visibility controller take are created first, with
        // their params, so the scope hands those instances on.
        iconWallCtrl = scope.get { parametersOf(this) }
        // The result is not kept here; only the scope's instance matters.
        scope.get<WidgetCardController> { parametersOf(this) }
        menuCtrl = scope.get { parametersOf(this) }
        breakingNewsPresenter = scope.get { parametersOf(this) }
        visibilityCtrl = scope.get { parametersOf(this) }

        // Remove on a favourite's sheet takes the stop out of that group; the tab follows the groups.
        StopActionsHelper.showStopActions(this, onRemove = { groupId, stop ->
            favoritesViewModel.removeStops(listOf(stop), groupId) { result -> result.onFailure { showErrorDialog() } }
        })
        iconWallCtrl.bind(findViewById(R.id.dashboard_icon_wall))
        breakingNewsPresenter.bind(findViewById(R.id.dashboard_breaking_news), findViewById(R.id.dashboard_appbar))

        favoritesPager = findViewById(R.id.dashboard_favorites_pager)
        favoritesPager.adapter = favoritePages
        // Tab titles come from the adapter's pages as each tab is made; the mediator rebuilds the
        // tabs when the adapter reports a change.
        TabLayoutMediator(findViewById<TabLayout>(R.id.dashboard_favorites_tabs), favoritesPager) { tab, position ->
            tab.text = favoritePages.pages[position].pageTitle
        }.attach()
        // The update frequency is read once, when the view model is first created.
        favoritesViewModel = ViewModelProvider(this, FavoritesViewModel.ViewModelFactory(SettingsHelper(this).updateFrequency.intValue))[FavoritesViewModel::class.java]
        // The view model follows this activity's lifecycle events from here on.
        lifecycle.addObserver(favoritesViewModel)
        favoritesViewModel.pages.observe(this) { pages ->
            favoritePages.pages = pages
            // The whole list is replaced and view types are group ids, so every page is rebound.
            favoritePages.notifyDataSetChanged()
            // with no favourite stop, the empty state, which opens route search
            val empty = findViewById<BusEmptyView>(R.id.dashboard_favorites_empty)
            // An empty page list counts as empty too, since all is true for no pages.
            if (pages.all { it.group.entries.isEmpty() }) empty.bindEmptyView(this) else empty.clear()
            // The pager hides exactly when bindEmptyView has left the empty view visible.
            favoritesPager.visibility = if (empty.visibility == android.view.View.VISIBLE) android.view.View.GONE else android.view.View.VISIBLE
            // A favourites link that came before the pages may resolve now.
            applyFavoritesSelection()
        }
        favoritesViewModel.reloadData()

        dashboardViewModel.getNewsLiveData().observe(this) { breakingNewsPresenter.setItems(it) }
        dashboardViewModel.getPromotionsLiveData().observe(this) {
            menuCtrl.setPromotions(it)
            // Promotions change the menu, so the menu is rebuilt through onCreateOptionsMenu.
            invalidateOptionsMenu()
        }
        // 15 items are asked for in both counts.
        dashboardViewModel.fetchNews(NEWS_COUNT, NEWS_COUNT)
        dashboardViewModel.fetchPromotion()
        dashboardViewModel.uploadLocalIfUserLogin(this)

        // Skipped after recreation so a link is not handled twice; later intents arrive in
        // onNewIntent.
        if (savedInstanceState == null) intentHandler.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intentHandler.handleIntent(intent, this)
    }

    override fun onResume() {
        super.onResume()
        visibilityCtrl.updateVisibility()
        menuCtrl.refreshMenuIcons()
        // The ticker scrolls only while the screen is resumed; onPause stops it.
        breakingNewsPresenter.startAutoScroll()
        tracker.trackScreen()
    }

    override fun onPause() {
        super.onPause()
        breakingNewsPresenter.stopAutoScroll()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closing the scope drops the controllers it created for this instance.
        scope.close()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuCtrl.onCreateMenu(this, menu, menuInflater)
        return true
    }

    /**
     * Every item, including the three handled here, also reaches the menu controller and super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.accountMenuItem -> openSettingsOrLogin()
            R.id.menu_route_search -> startActivity(RouteSearchComposeActivity.createIntent(this))
            R.id.menu_nearby -> startActivity(Intent(this, NearbyActivity::class.java))
        }
        menuCtrl.onMenuItemSelected(item)
        return super.onOptionsItemSelected(item)
    }

    override fun openUri(uri: Uri) = openUrl(uri)

    override fun showFragment(
        dialogFragment: ChoiceDialogFragment,
        tag: String,
        onShow: ((Bundle) -> Unit)?,
        onDismiss: ((Bundle) -> Unit)?,
    ) {
        // The result listener is set before show, so the dialog's result under its key reaches
        // onDismiss; a dialog without a key gets no dismiss callback.
        dialogFragment.getResultKey()?.let { key ->
            supportFragmentManager.setFragmentResultListener(key, this) { _, result -> onDismiss?.invoke(result) }
        }
        dialogFragment.show(supportFragmentManager, tag)
        // Runs right after show is requested, with the dialog's arguments or an empty bundle.
        onShow?.invoke(dialogFragment.arguments ?: Bundle())
    }

    /** The row's stop holds only the favourite's ids: the sheet acts on the group's own entry, which has the stop's place. */
    override fun onEstimationSelected(group: Int, estimation: BusEstimation) {
        val row = estimation.stop
        // Finds the page of the row's group and its entry holding the row; with no such page or
        // entry the row's own stop is used, e.g. a group id absent from the pages falls back to
        // row.
        val stop = favoritePages.pages.firstOrNull { it.group.id == group }?.group?.entries?.firstOrNull { it.holds(row) }?.stop ?: row
        StopActionsHelper.showActionSheet(stop, AlertItemBuilder(this, estimation.estimate).buildWithThreshold(group), this)
    }

    /** A long press has no action of its own on the main screen. */
    override fun onEstimationChanged(group: Int, estimation: BusEstimation) = Unit

    /**
     * True while a fragment with that tag is attached to the manager.
     */
    override fun hasDialog(name: String): Boolean = supportFragmentManager.findFragmentByTag(name) != null

    /**
     * A non-ignorable upgrade gets no negative button text and cannot be cancelled; any result
     * without a positive click calls negativeListener.
     */
    fun showForceUpgradeDialog(upgrade: ForceUpgradeInfo, positiveListener: () -> Unit, negativeListener: () -> Unit) {
        val dialog = CommonDialogFragment.Builder(FORCE_UPGRADE_KEY)
            .setTitle(upgrade.title)
            .setMessage(upgrade.message)
            .setPositiveText(upgrade.confirm)
            .setNegativeText(if (upgrade.ignorable) getString(ResourceIds.ignoreButton) else "")
            .setCancelable(upgrade.ignorable)
            .build()
        popupControl.showDialog(dialog, DashboardPopupControl.DialogTag.ForceUpgrade, null, { result ->
            if (ChoiceDialogFragment.wasPositiveClicked(result)) positiveListener() else negativeListener()
        }, null)
    }

    fun showNotificationDialog(extras: Bundle) {
        // Missing title or body extras show as empty text; the only button is OK.
        val dialog = CommonDialogFragment.Builder(NOTIFICATION_KEY)
            .setTitle(extras.getString("title").orEmpty())
            .setMessage(extras.getString("body").orEmpty())
            .setPositiveText(getString(android.R.string.ok))
            .build()
        popupControl.showDialog(dialog, DashboardPopupControl.DialogTag.Notification, null, null, null)
    }

    fun showNotificationPage(extras: Bundle, url: String) = openUri(Uri.parse(url))

    /**
     * Settings for a signed-in user, the sign-in otherwise.
     */
    fun openSettingsOrLogin() {
        val accountManager = PhoenixAccountManager.getInstance(this)
        if (accountManager.isLoggedIn(this)) {
            startActivity(SettingsActivity.createIntent(this))
        } else {
            accountManager.loginFrom(this)
        }
    }

    /**
     * The uri may be null, which leaves the intent without data.
     */
    fun openLoyaltyProgram(uri: Uri?) = startActivitySafely(
        Intent(this, LoyaltyPlantProgramActivity::class.java).setData(uri)
    )

    fun openFavorites() = selectFavorites { 0 }

    fun openFavoritesTab(index: Int) = selectFavorites { index }

    /**
     * Page ids are matched against group ids as strings; no match gives -1, so the link stays
     * pending.
     */
    fun openFavoritesPage(pageId: String) = selectFavorites { pages -> pages.indexOfFirst { it.group.id.toString() == pageId } }

    /**
     * The route-report link opens the favourites of the signed-in account, so they are loaded again.
     */
    fun showFavoritesForAccount() {
        // Reload is requested before the first tab is selected.
        favoritesViewModel.reloadData()
        openFavorites()
    }

    private fun selectFavorites(selection: (List<FavoritesViewModel.FavoritePage>) -> Int) {
        favoritesSelection = selection
        // Tried at once; if the pages are not there yet, the pages observer tries again.
        applyFavoritesSelection()
    }

    private fun applyFavoritesSelection() {
        val index = favoritesSelection(favoritePages.pages)
        // Out of range, -1 included, keeps the selection for the next pages; e.g.
        // openFavoritesTab(2) with no pages waits, then selects the third tab once three pages
        // arrive.
        if (index in favoritePages.pages.indices) {
            favoritesPager.setCurrentItem(index, false)
            // Reset once applied, so later page updates do not move the pager back.
            favoritesSelection = { -1 }
        }
    }

    /**
     * One list of stops per favourite group; its view type is the group id, which the list hands
     * back with its events.
     */
    private inner class FavoritePagesAdapter : RecyclerView.Adapter<FavoritePageHolder>() {
        /**
         * Replaced as a whole by the pages observer; read by the tab titles, the sheet lookup and
         * the selection.
         */
        var pages: List<FavoritesViewModel.FavoritePage> = emptyList()

        override fun getItemCount(): Int = pages.size

        /**
         * RecyclerView reuses holders only within a view type, so a page's list is always built
         * for its own group.
         */
        override fun getItemViewType(position: Int): Int = pages[position].group.id

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            FavoritePageHolder(FavoritesRecyclerView(parent.context, group = viewType))

        override fun onBindViewHolder(holder: FavoritePageHolder, position: Int) = holder.bind(pages[position].estimationStops)
    }

    private inner class FavoritePageHolder(private val list: FavoritesRecyclerView) : RecyclerView.ViewHolder(list) {
        private var estimations: LiveData<List<BusEstimation>>? = null
        /**
         * One observer per holder, so it can be removed when the holder is rebound.
         */
        private val observer = Observer<List<BusEstimation>> { list.submitEstimations(it) }

        fun bind(data: LiveData<List<BusEstimation>>) {
            // Detaches from the previous page's data, so a reused holder does not show estimations
            // of two pages; observing with the activity as owner ties it to the activity's
            // lifecycle.
            estimations?.removeObserver(observer)
            estimations = data.also { it.observe(this@MainActivity, observer) }
        }
    }

    companion object {
        private const val FORCE_UPGRADE_KEY = "dashboard_force_upgrade"
        private const val NOTIFICATION_KEY = "dashboard_notification"
        private const val NEWS_COUNT = 15
    }
}
