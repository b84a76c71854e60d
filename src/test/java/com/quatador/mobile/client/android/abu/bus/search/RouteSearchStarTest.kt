package com.quatador.mobile.client.android.abu.bus.search

import app.ComposeScreen
import app.TestEnvironment
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.core.favorites.route.FavoriteRouteService
import com.quatador.mobile.client.android.abu.bus.model.RouteGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** A found route's star and the favourite route groups (in a process of its own: route search keeps process-wide state). */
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

    @Suppress("UNCHECKED_CAST")
    private fun groups() = (FavoriteRouteService.result.value as PreferenceResult<List<RouteGroup>>).data!!
        .map { group -> group.name to group.routes.map { it.routeName } }

    @Test
    fun aStarPutsTheRouteIntoTheDefaultGroupAndWithThatOneGroupTakesItOut() {
        val search = Robolectric.buildActivity(RouteSearchComposeActivity::class.java).setup().get()
        val name = search.getString(R.string.favorite_default_group_name)
        for (key in listOf("3", "0", "7")) ComposeScreen.click(search, key)
        ComposeScreen.waitUntil { ComposeScreen.drawnTexts(search).let { "西門－市政府" in it && "300" !in it } }
        // no group yet: the star makes the default group, holding the route
        ComposeScreen.click(search, "☆")
        ComposeScreen.waitUntil { "★" in ComposeScreen.drawnTexts(search) }
        assertEquals(listOf(name to listOf("307")), groups())
        // with one group, the star takes the route out of it
        ComposeScreen.click(search, "★")
        ComposeScreen.waitUntil { "☆" in ComposeScreen.drawnTexts(search) }
        assertEquals(listOf(name to emptyList<String>()), groups())
    }
}
