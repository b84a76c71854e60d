package com.quatador.mobile.client.android.abu.bus.search

import app.ComposeScreen
import app.TestEnvironment
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.core.favorites.route.FavoriteRouteService
import com.quatador.mobile.client.android.abu.bus.model.RouteGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult
import com.quatador.mobile.client.android.abu.bus.routemap.RouteMapActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** What route search does with a found route beside opening it: its star and its long press. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RouteSearchStarTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            TestEnvironment.startServer()
        }
    }

    /** A new process's favourite routes: the service keeps the store of the first application it serves. */
    @Before
    fun newProcess() = FavoriteRouteService.reset()

    /** Route search with 307 typed on its keypad. */
    private fun search307(): RouteSearchComposeActivity {
        val search = Robolectric.buildActivity(RouteSearchComposeActivity::class.java).setup().get()
        for (key in listOf("3", "0", "7")) ComposeScreen.click(search, key)
        ComposeScreen.waitUntil { ComposeScreen.drawnTexts(search).let { "西門－市政府" in it && "300" !in it } }
        return search
    }

    @Suppress("UNCHECKED_CAST")
    private fun groups() = (FavoriteRouteService.result.value as PreferenceResult<List<RouteGroup>>).data!!
        .map { group -> group.name to group.routes.map { it.routeName } }

    @Test
    fun aStarPutsTheRouteIntoTheDefaultGroupAndWithThatOneGroupTakesItOut() {
        val search = search307()
        val name = search.getString(R.string.favorite_default_group_name)
        // no group yet: the star makes the default group, holding the route
        ComposeScreen.click(search, "☆")
        ComposeScreen.waitUntil { "★" in ComposeScreen.drawnTexts(search) }
        assertEquals(listOf(name to listOf("307")), groups())
        // with one group, the star takes the route out of it
        ComposeScreen.click(search, "★")
        ComposeScreen.waitUntil { "☆" in ComposeScreen.drawnTexts(search) }
        assertEquals(listOf(name to emptyList<String>()), groups())
    }

    @Test
    fun aLongPressOffersTheRoutesScreenTimetableAndMapAndOpensTheChosenOne() {
        val search = search307()
        ComposeScreen.longClick(search, "西門－市政府")
        val options = listOf(R.string.routeDetailOption, R.string.routeTimeTableOption, R.string.routeMapOption).map(search::getString)
        ComposeScreen.waitUntil { ComposeScreen.texts(search).containsAll(options) }
        ComposeScreen.click(search, options[2])
        val map = shadowOf(search).nextStartedActivity
        assertEquals(RouteMapActivity::class.java.name, map.component?.className)
        assertEquals(101, map.getIntExtra("route_key", 0))
        ComposeScreen.waitUntil { options[2] !in ComposeScreen.texts(search) }
    }
}
