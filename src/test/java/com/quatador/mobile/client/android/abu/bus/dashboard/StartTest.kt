/*
 * Checks that the launcher path ends on a filled main screen. SplashActivity must start
 * MainActivity, and MainActivity, built from that same intent, must fill the icon wall and the
 * favourites tabs once its posted work has run. TestEnvironment.startServer() is called once
 * before the test.
 */
package com.quatador.mobile.client.android.abu.bus.dashboard

import app.TestEnvironment
import com.google.android.material.tabs.TabLayout
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.core.ui.DashBoardTableLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The app starts as a phone starts it: the manifest's application, then its launcher. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            TestEnvironment.startServer()
        }
    }

    @Test
    fun theLauncherReachesTheMainScreenWithTheIconWallAndTheFavourites() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        // Compares class names, because the started intent's component is the only record of where
        // the splash screen sends the user.
        assertEquals(MainActivity::class.java.name, next.component?.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // Drains posted main-thread work before the wall's children and the tabs are counted.
        ShadowLooper.idleMainLooper()
        assertTrue(main.findViewById<DashBoardTableLayout>(R.id.dashboard_icon_wall).childCount > 0)
        assertTrue(main.findViewById<TabLayout>(R.id.dashboard_favorites_tabs).tabCount > 0)
    }
}
