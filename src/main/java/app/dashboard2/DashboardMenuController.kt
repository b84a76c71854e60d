/*
 * Builds and handles the dashboard's options menu. onCreateMenu inflates the menu, shows or hides
 * items according to LayoutConfig, the region and a resource flag, then appends one submenu entry
 * per stored promotion and applies the account icon. onMenuItemSelected routes a tap to breaking
 * news, settings, the more menu, a promotion card through WidgetCardController, or an icon wall
 * action through IconWallController. Menu and context are kept from onCreateMenu, so selection and
 * icon refresh do nothing before it runs or after the context is collected. setPromotions only
 * reaches the submenu on the next onCreateMenu.
 */
package app.dashboard2

import android.content.Context
import android.content.Intent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import app.dashboard.Tracker
import app.dashboard.applyAccountIcon
import app.dashboard2.IconWallItem.AirportItem
import app.dashboard2.IconWallItem.BikeItem
import app.dashboard2.IconWallItem.BusPriceItem
import app.dashboard2.IconWallItem.HighSpeedRailItem
import app.dashboard2.IconWallItem.MrtItem
import app.dashboard2.IconWallItem.SettingsItem
import app.dashboard2.IconWallItem.TaiwanTravelItem
import app.dashboard2.IconWallItem.TrainScheduleItem
import app.dashboard2.IconWallItem.VehicleTrackingItem
import app.extensions.launch
import app.extensions.showResource
import app.res.R
import app.settings.AppSettings
import app.settings.Region2
import com.quatador.mobile.client.android.abu.bus.breakingnews.BreakingNewsActivity
import com.quatador.mobile.client.android.abu.bus.model.DashboardPromotion
import com.quatador.mobile.client.android.abu.bus.settings.SettingsActivity
import java.lang.ref.WeakReference

class DashboardMenuController(private val iconWallCtrl: IconWallController, private val widgetCardCtrl: WidgetCardController, private val i13nSender: Tracker, private val delegate: LayoutConfig) {
    companion object {
        const val promotionLimit = 8
    }

    private var menu: Menu? = null
    /**
     * The context is held weakly so this controller does not keep it from being garbage collected.
     * Once the reference is cleared, methods that read it skip their work.
     */
    private var contextRef: WeakReference<Context>? = null

    private val promotions: MutableList<DashboardPromotion> = ArrayList()

    // return true if selected item is one of the promotions
    // called when target submenu item selected
    private fun handlePromotionSelected(itemId: Int): Boolean {
        // Promotion entries use ids from 1000 upward in list order, matching
        // populatePromotionMenu. For example, id 1002 gives index 2 and is handled only if
        // promotions has at least three entries. Ids below 1000 or past the end of the list return
        // false, so the caller tries the icon items instead.
        val index = itemId - 1000
        if (itemId < 1000 || index >= promotions.size) {
            return false
        }

        widgetCardCtrl.onCardClicked(promotions[index])

        return true
    }

    /**
     * Maps menu ids to the same IconWallItem actions the icon wall uses. Ids with no matching
     * branch fall through without effect.
     */
    private fun handleIconMenuItem(item: MenuItem) {
        when {
            item.itemId == R.id.menu_bike -> iconWallCtrl.onItemClicked(BikeItem)
            item.itemId == R.id.menu_bus_price -> iconWallCtrl.onItemClicked(BusPriceItem)
            item.itemId == R.id.menu_mrt -> iconWallCtrl.onItemClicked(MrtItem)
            item.itemId == R.id.menu_taiwan_travel -> iconWallCtrl.onItemClicked(TaiwanTravelItem)
            item.itemId == R.id.menu_train_schedule -> iconWallCtrl.onItemClicked(TrainScheduleItem)
            item.itemId == R.id.menu_vehicle_tracking -> iconWallCtrl.onItemClicked(VehicleTrackingItem)
            item.itemId == R.id.menu_airport -> iconWallCtrl.onItemClicked(AirportItem)
            item.itemId == R.id.menu_high_speed_rail -> iconWallCtrl.onItemClicked(HighSpeedRailItem)
            item.itemId == R.id.menu_icon_wall_settings -> iconWallCtrl.onItemClicked(SettingsItem)
        }
    }

    private fun updateMenuVisibility(menu: Menu) {
        // In the new layout, the more menu and the new breaking-news entry are shown. The region
        // decides whether MRT (Taipei, Taiwan) or bus price (Taichung) becomes visible. Other
        // items keep their inflated visibility.
        if (delegate.isNewLayoutEnabled) {
            menu.findItem(R.id.menu_more).isVisible = true

            // this is for old layout
            menu.findItem(R.id.menu_breaking_news_legacy).isVisible = false

            // this is for new layout
            menu.findItem(R.id.menu_breaking_news).isVisible = true

            when (AppSettings.getCurrentRegion()) {
                Region2.Taipei -> menu.findItem(R.id.menu_mrt).isVisible = true
                Region2.Taiwan -> menu.findItem(R.id.menu_mrt).isVisible = true
                Region2.Taichung -> menu.findItem(R.id.menu_bus_price).isVisible = true
            }
        } else {
            // The old layout needs the context to read the more_menu_enabled flag. If there is no
            // context, nothing here is changed.
            val context: Context? = contextRef?.get()
            context?.run {
                if (resources.getBoolean(R.bool.more_menu_enabled)) {
                    menu.findItem(R.id.menu_more).isVisible = true

                    // hide the icon wall group of the submenu
                    menu.findItem(R.id.menu_more).subMenu?.setGroupVisible(R.id.menu_group_icon_wall, false)

                    // this is for old layout
                    menu.findItem(R.id.menu_breaking_news_legacy).isVisible = true

                    // this is for new layout
                    menu.findItem(R.id.menu_breaking_news).isVisible = false
                } else {
                    // When the more menu is disabled, menu_breaking_news keeps its inflated
                    // visibility.
                    menu.findItem(R.id.menu_more).isVisible = false

                    // this is for old layout
                    menu.findItem(R.id.menu_breaking_news_legacy).isVisible = true
                }
            }
        }
    }

    private fun populatePromotionMenu() {
        // If there is no more submenu, no promotions are added.
        val promotionMenu = menu?.findItem(R.id.menu_more)?.subMenu
        promotionMenu ?: return

        var index = 0
        for (item in promotions) {
            // Post-increment gives the first promotion id 1000, the next 1001, and so on. Podcast
            // entries take a fixed string resource as their title, and all others use their name.
            val id = 1000 + index++
            when (item) {
                is DashboardPromotion.Podcast -> promotionMenu.add(R.id.menu_group_promotions, id, 0, R.string.podcast)
                else -> promotionMenu.add(R.id.menu_group_promotions, id, 0, item.name)
            }
        }
    }

    fun onCreateMenu(context: Context, menu: Menu, inflater: MenuInflater) {
        this.menu = menu
        contextRef = WeakReference(context)

        // Visibility and promotions are applied after inflation because both look up the inflated
        // items.
        inflater.inflate(R.menu.dashboard, menu)

        updateMenuVisibility(menu)

        // dynamically populate promotions in the submenu
        populatePromotionMenu()

        // refresh menu item icons
        refreshMenuIcons()
    }

    fun refreshMenuIcons() {
        val context = contextRef?.get()
        context?.run {
            menu?.applyAccountIcon(this)
        }
    }

    fun onMenuItemSelected(item: MenuItem) {
        val context = contextRef?.get()
        context?.run {
            // Branches are tried in order. Only ids not matched above reach
            // handlePromotionSelected, and ids that are not promotions then go to
            // handleIconMenuItem.
            when {
                item.itemId == R.id.menu_breaking_news || item.itemId == R.id.menu_breaking_news_legacy -> {
                    val intent = Intent(this, BreakingNewsActivity::class.java)
                    launch(this, intent)
                }

                item.itemId == R.id.menu_settings -> {
                    i13nSender.trackClick("settings")
                    val intent: Intent = SettingsActivity.createIntent(this)
                    launch(this, intent)
                }

                item.itemId == R.id.menu_more -> {
                    val subMenu = item.subMenu
                    // Tapping more when the submenu has no visible entries shows the
                    // more_menu_empty message instead.
                    if (subMenu != null && !subMenu.hasVisibleItems()) {
                        showResource(R.string.more_menu_empty)
                    }
                }

                !handlePromotionSelected(item.itemId) -> handleIconMenuItem(item)
            }
        }
    }

    /**
     * Entries are copied into the controller's own list, so later structural changes to data do
     * not reach it.
     */
    fun setPromotions(data: List<DashboardPromotion>) {
        promotions.clear()
        promotions.addAll(data)
    }

    interface LayoutConfig {
        val isNewLayoutEnabled: Boolean
    }
}
