/*
 * start() opens SplashActivity with an optional intent, builds MainActivity from the intent the
 * splash started, and idles the main looper. resolve() asks the package manager which activity
 * takes a link and requires it to be SplashActivity. It returns the link made explicit for that
 * activity, so links enter as the system would send them. Each test begins from startProcess with
 * no signed-in account. It then clicks toolbar items and reads the next started activity from the
 * main screen's shadow.
 */
package com.quatador.mobile.client.android.abu.bus.dashboard

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.work.Configuration
import androidx.work.WorkManager
import android.view.View
import app.StandIn
import app.TestEnvironment
import app.composeTexts
import app.idleUntil
import app.res.ResourceIds
import com.google.android.material.tabs.TabLayout
import com.quatador.mobile.client.android.abu.bus.nearby.NearbyActivity
import com.quatador.mobile.client.android.abu.bus.search.RouteSearchComposeActivity
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixAccountManagerTest
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixActivity
import com.quatador.mobile.client.android.abu.bus.settings.SettingsActivity
import com.valsatec.android.podcast.ui.common.activity.PCTActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** The main screen's toolbar: its Account action and its More menu's promotions, and links from outside the app. */
@RunWith(RobolectricTestRunner::class)
class MainScreenLinksTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            TestEnvironment.startServer()
        }
    }

    /** Each test signed out, in a process of its own application, with WorkManager as the manifest's start-up initializer makes it. */
    @Before
    fun newProcess() {
        PhoenixAccountManagerTest.startProcess(RuntimeEnvironment.getApplication())
        // initialize throws once WorkManager is set up in the process; runCatching lets later
        // tests go on.
        runCatching { WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build()) }
    }

    private fun start(intent: Intent? = null): ActivityController<MainActivity> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        // Idles after setup so work the main screen posts while starting is done before the test
        // looks at it.
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
            .also { ShadowLooper.idleMainLooper() }
    }

    /** A link as the system hands it on: to the activity that the app's manifest declares for it. */
    private fun resolve(link: Intent): Intent {
        // MATCH_DEFAULT_ONLY considers only filters that carry the default category.
        val target = RuntimeEnvironment.getApplication().packageManager.resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo
        assertEquals(SplashActivity::class.java.name, target?.name)
        // Copies the action, data and categories, adding the resolved component.
        return Intent(link).setClassName(target!!.packageName, target.name)
    }

    @Test
    fun theAccountActionSignsInAndThenOpensTheSettings() {
        val main = start().get()
        // The main screen shows no up arrow.
        assertEquals(0, main.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP)

        shadowOf(main).clickMenuItem(R.id.accountMenuItem)
        // Signed out, the Account action starts the sign-in screen.
        assertEquals(PhoenixActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

        // signIn clears main's started activities, so the next read sees only the second click's
        // start.
        PhoenixAccountManagerTest.signIn(main, "rider")
        shadowOf(main).clickMenuItem(R.id.accountMenuItem)
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun morePromotionsOpenThePodcastDiscoverPageAndTheWebPage() {
        val controller = start()
        val main = controller.get()
        val menu = main.findViewById<Toolbar>(R.id.toolbar).menu
        // The promotions come from the remote config and the podcast SDK; the menu is made again when they are in.
        idleUntil { menu.findItem(1000) != null }
        val more = menu.findItem(R.id.menu_more).subMenu!!
        // Only visible items, in menu order.
        val listed = (0 until more.size()).map { more.getItem(it) }.filter { it.isVisible }.map { it.title.toString() }
        assertEquals(listOf(main.getString(R.string.podcast), "Monthly pass"), listed)

        // The item with id 1000 starts a link that resolve must route to SplashActivity.
        menu.performIdentifierAction(1000, 0)
        // The promotion's link comes back to the app through its launcher, to the main screen that is already open.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, resolve(shadowOf(main).nextStartedActivity)).setup().get()
        // newIntent hands the splash's forward to the existing main screen, which then starts the
        // podcast page.
        controller.newIntent(shadowOf(splash).nextStartedActivity)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(PCTActivity::class.java.name, next.component?.className)
        assertEquals("home", next.getStringExtra("page"))

        // The other promotion starts an ACTION_VIEW intent for its web URL directly, with no trip
        // through the splash.
        menu.performIdentifierAction(1001, 0)
        val web = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://bus.example/monthly-pass", web.dataString)
    }

    @Test
    fun aLinkOfEitherSchemeReachesItsScreenThroughTheLauncher() {
        for ((link, screen) in listOf("abubus://settings" to PhoenixActivity::class.java, "quatadorbus://podcast/discovery" to PCTActivity::class.java)) {
            // Each link gets its own splash and main screen; the browsable category is added so
            // the link matches the manifest's filter as a browser-sent one would.
            val main = start(resolve(Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE))).get()
            // The link is the failure message, naming which one failed.
            assertEquals(link, screen.name, shadowOf(main).nextStartedActivity.component?.className)
        }
    }

    @Test
    fun withAFavouriteTheSearchActionOpensRouteSearchAndNearbyListsTheStopsNearTheDevice() {
        val app = RuntimeEnvironment.getApplication()
        // Favourites are written before start, so the main screen finds one group with one stop.
        TestEnvironment.favorites(app, "Commute" to listOf(StandIn.stop(app, 101, 0, 1)))
        val main = start().get()
        // Waits for the favourites to load into one tab.
        idleUntil { main.findViewById<TabLayout>(R.id.dashboard_favorites_tabs).tabCount == 1 }
        // the empty view, with its "Add a stop", is gone
        assertEquals(View.GONE, main.findViewById<View>(R.id.dashboard_favorites_empty).visibility)
        val menu = main.findViewById<Toolbar>(R.id.toolbar).menu

        menu.performIdentifierAction(R.id.menu_route_search, 0)
        assertEquals(RouteSearchComposeActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

        // The device location is set before the nearby action is used.
        TestEnvironment.locateDevice(app, 25.0455, 121.5170)
        // The menu title is the nearby icon's description string.
        assertEquals(app.getString(ResourceIds.nearbyIconDescription), menu.findItem(R.id.menu_nearby).title)
        menu.performIdentifierAction(R.id.menu_nearby, 0)
        val nearby = Robolectric.buildActivity(NearbyActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals("Nearby", nearby.title)
        // Nearby shows an up arrow, unlike the main screen.
        assertTrue(nearby.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        // the data set's stations near Taipei Main Station
        idleUntil { composeTexts(nearby).containsAll(listOf("臺北車站", "台大醫院")) }
    }
}
