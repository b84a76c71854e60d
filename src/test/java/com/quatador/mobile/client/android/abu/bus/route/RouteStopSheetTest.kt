/*
 * Opens the route screen on a stop and taps that stop's row twice to drive its action sheet. The
 * first pass starts the arrival timer screen with the stop, and the second adds the stop to a
 * favourites group. FavoritesStore holds process-wide state, so the test clears it, creates and
 * saves one group named Commute before the screen opens, then checks that group's entries after
 * the confirm.
 */
package com.quatador.mobile.client.android.abu.bus.route

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import app.StandIn
import app.TestEnvironment
import app.dialogWindow
import app.favorites3.FavoritesStore
import app.idleUntil
import app.res.ResourceIds
import app.transit.Stop
import app.viewWithText
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.stoptime.StopTimeCheckActivity
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A stop of the route screen opens its action sheet, whose actions start their screens or add the stop to a group. */
@RunWith(RobolectricTestRunner::class)
class RouteStopSheetTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            TestEnvironment.startServer()
        }
    }

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aTappedStopShowsItsSheetWhoseActionsStartItsTimerAndAddItToAGroup() {
        // Clears the groups and entries left by earlier tests, so single() below sees only this
        // one group.
        FavoritesStore.init(app).clearAll()
        FavoritesStore.addGroup("Commute")
        FavoritesStore.save()
        // Row 2 of the stop list is the row tapped below, and the timer intent must carry this
        // same stop.
        val stop = StandIn.stop(app, 101, 0, 2)
        val route = Robolectric.buildActivity(RouteActivityV2::class.java, Intent(app, RouteActivityV2::class.java).putExtra("stop", stop)).setup().get()
        val list = route.findViewById<RecyclerView>(R.id.stop_recycler_view)
        // The row at position 2 exists only once the list has loaded and laid out.
        idleUntil { list.findViewHolderForAdapterPosition(2) != null }

        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        // The sheet is located by its layout name and the stop's name, then its arrival-timer
        // action is clicked.
        viewWithText(dialogWindow(route, "fragment_dialog_action", stop.stopName), app.getString(ResourceIds.arrivalTimer))!!.performClick()
        idleUntil { shadowOf(route).peekNextStartedActivity() != null }
        val timer = shadowOf(route).nextStartedActivity
        assertEquals(StopTimeCheckActivity::class.java.name, timer.component?.className)
        // The stop must reach the timer screen unchanged, compared with equals.
        assertEquals(stop, timer.getParcelableExtra<Stop>("stop"))

        // Tapping the row again opens the sheet for the second action.
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        viewWithText(dialogWindow(route, "fragment_dialog_action", stop.stopName), app.getString(ResourceIds.addStops))!!.performClick()
        val select = dialogWindow(route, "fragment_dialog_addfavorite", "Commute")
        viewWithText(select, "Commute")!!.performClick()
        viewWithText(select, app.getString(R.string.confirm))!!.performClick()
        // The entry is written asynchronously; single() also fails if a second group appeared.
        idleUntil { FavoritesStore.getGroups().single().entries.isNotEmpty() }
        assertEquals(listOf(stop.stopId), FavoritesStore.getGroups().single().entries.map { it.stop.stopId })
    }
}
