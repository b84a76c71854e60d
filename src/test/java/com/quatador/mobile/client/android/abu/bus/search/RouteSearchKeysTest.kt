package com.quatador.mobile.client.android.abu.bus.search

import app.ComposeScreen
import app.TestEnvironment
import com.quatador.mobile.client.android.abu.bus.R
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The rules of route search's keys (in a process of its own: the main screen of the other test keeps process-wide state). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RouteSearchKeysTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            TestEnvironment.startServer()
        }
    }

    @Test
    fun categorySuffixAndClearKeysSearchByTheirRuleAndAnEmptyInputListsTheOpenedRoutesUntilTheHistoryIsCleared() {
        val search = Robolectric.buildActivity(RouteSearchComposeActivity::class.java).setup().get()
        // a category key lists its category: the trunk lines 棕9 and 300
        ComposeScreen.click(search, "幹線")
        ComposeScreen.waitUntil { ComposeScreen.drawnTexts(search).containsAll(listOf("棕9", "300")) }
        assertEquals(false, "307" in ComposeScreen.drawnTexts(search))
        // cleared, the history, empty at first; then 0 and the suffix key 南: the names ending in 0南
        ComposeScreen.click(search, "清除")
        ComposeScreen.waitUntil { "棕9" !in ComposeScreen.drawnTexts(search) }
        ComposeScreen.click(search, "0")
        ComposeScreen.click(search, "南")
        ComposeScreen.waitUntil { ComposeScreen.drawnTexts(search).let { "0南" in it && "300" !in it } }
        ComposeScreen.click(search, "臺北車站－公館")
        // the opened route is in the history that an empty input lists
        ComposeScreen.click(search, "幹線")
        ComposeScreen.waitUntil { ComposeScreen.drawnTexts(search).let { "棕9" in it && "0南" !in it } }
        ComposeScreen.click(search, "清除")
        ComposeScreen.waitUntil { ComposeScreen.drawnTexts(search).let { "0南" in it && "棕9" !in it } }
        // the history's clear action asks first, and clears on the dialog's confirm
        ComposeScreen.click(search, search.getString(R.string.routes_to_groups))
        ComposeScreen.waitUntil { search.getString(R.string.clearHistoryTitle) in ComposeScreen.texts(search) }
        assertEquals(true, "0南" in ComposeScreen.drawnTexts(search))
        ComposeScreen.click(search, search.getString(R.string.clearHistoryConfirm))
        ComposeScreen.waitUntil { ComposeScreen.drawnTexts(search).let { "0南" !in it && search.getString(R.string.clearHistoryTitle) !in it } }
        // a key of two characters leaves the cursor after both, where the next key's character goes
        ComposeScreen.click(search, "顏色")
        ComposeScreen.click(search, "市民")
        ComposeScreen.click(search, "123")
        ComposeScreen.click(search, "1")
        assertEquals(listOf("市民1"), ComposeScreen.fieldTexts(search))
    }
}
