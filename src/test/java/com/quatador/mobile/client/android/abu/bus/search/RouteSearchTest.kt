package com.quatador.mobile.client.android.abu.bus.search

import android.os.Looper
import app.ComposeScreen
import app.TestEnvironment
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.dashboard.MainActivity
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Route search, opened from the favourites' empty state on the main screen, over the data set's routes. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RouteSearchTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            TestEnvironment.startServer()
        }
    }

    @Test
    fun numberKeysListTheMatchingRoutesAndARouteOpensTheRouteScreen() {
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        shadowOf(Looper.getMainLooper()).idle()
        ComposeScreen.click(main, app.getString(R.string.pinned_empty_action))
        // as on a phone, the main screen goes to the back
        controller.pause().stop()
        val search = Robolectric.buildActivity(RouteSearchComposeActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()

        ComposeScreen.click(search, "3")
        // the routes whose number or sequence begins with 3: 307, 300 and 33 of the data set
        ComposeScreen.waitUntil { ComposeScreen.drawnTexts(search).containsAll(listOf("307", "300", "33")) }
        assertEquals(false, "棕9" in ComposeScreen.drawnTexts(search))
        ComposeScreen.click(search, "臺中車站－逢甲大學")
        val route = shadowOf(search).nextStartedActivity
        assertEquals(RouteActivityV2::class.java.name, route.component?.className)
    }
}
