/*
 * Runs NearbyActivity under Robolectric with the device placed at fixed coordinates. It checks the
 * screen's state through NearbyViewModel's LiveData and what it shows through its Compose
 * semantics tree. The helpers find the Compose root under a view, walk its unmerged tree for texts
 * or a matching node, and click by climbing from a text's node to the nearest ancestor with a
 * click action. Each screen the nearby screen starts is taken from Robolectric's record of started
 * activities and built in turn, so a test follows the app from one screen to the next.
 */
package com.quatador.mobile.client.android.abu.bus.nearby

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import app.ComposeScreen
import app.TestEnvironment
import app.transit.Stop
import app.dialog.ActionSheetFragment
import app.nearby.NearbyViewModel
import app.nearby.NearbyViewModel.NearbyState
import app.place.PlaceSelection
import com.quatador.mobile.client.android.abu.bus.place.PlacePickerActivity
import com.quatador.mobile.client.android.abu.bus.place.PlaceSearchActivity
import java.util.concurrent.TimeUnit
import com.quatador.mobile.client.android.abu.bus.passby.PassByViewModel
import com.quatador.mobile.client.android.abu.bus.passby.PassbyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The nearby screen, started by intent as the system starts it, against the bus data stand-in. */
@RunWith(RobolectricTestRunner::class)
class NearbyTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            TestEnvironment.startServer()
        }
    }

    /**
     * Read once per instance, and JUnit creates a new instance for every test.
     */
    private val app: Context = RuntimeEnvironment.getApplication()

    private fun <T> waitFor(get: () -> T?): T {
        // 600 rounds of 50 ms idling plus a 50 ms real sleep: at least 30 seconds of wall time
        // before the timeout.
        repeat(600) {
            // runs what is due on the main thread and lets the clock (and Compose's frames) move on
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            get()?.let { return it }
            Thread.sleep(50)
        }
        // Thrown only after every round's getter returned null.
        throw AssertionError("timed out")
    }

    /**
     * Uses the unmerged tree, so each text sits on its own node, and texts and click see them one
     * by one, in tree order.
     */
    private fun root(v: View): SemanticsNode {
        fun compose(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { compose(g.getChildAt(it)) } }
        // The !! fails the test if no Compose root exists under the view.
        return compose(v)!!.semanticsOwner.unmergedRootSemanticsNode
    }

    /**
     * Collects texts depth-first, each node before its children, so the list keeps the on-screen
     * order that the tests compare.
     */
    private fun texts(v: View): List<String> {
        val out = ArrayList<String>()
        fun walk(n: SemanticsNode) {
            // A Text property is a list of AnnotatedStrings, and each one's plain text is added
            // separately.
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.children.forEach(::walk)
        }
        walk(root(v))
        return out
    }

    /**
     * A pre-order search that returns the first node matching. The !! fails the test when none
     * does.
     */
    private fun find(v: View, match: (SemanticsNode) -> Boolean): SemanticsNode {
        fun find(n: SemanticsNode): SemanticsNode? = if (match(n)) n else n.children.firstNotNullOfOrNull(::find)
        return find(root(v))!!
    }

    private fun click(v: View, text: String) {
        // Matches a node that holds exactly this text among its Text entries, not merely a text
        // containing it.
        var node: SemanticsNode? = find(v) { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
        // The text's own node is often not clickable. Walking up parents reaches the row or button
        // that carries OnClick, and the !! below fails if no ancestor does.
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
    }

    @Test
    fun listsTheStopsAroundTheUserNearestFirstAndOpensTheBusesPassingOne() {
        // Places the device so the server's stations fall at the distances listed below.
        TestEnvironment.locateDevice(app, 25.0455, 121.5170)
        val nearby = Robolectric.buildActivity(NearbyActivity::class.java, Intent(app, NearbyActivity::class.java)).setup().get()
        val vm = ViewModelProvider(nearby)[NearbyViewModel::class.java]
        // The getter returns null until the state is a LocationsState, which keeps waitFor polling
        // through earlier states.
        val state = waitFor { vm.stateLiveData.value as? NearbyState.LocationsState }
        // the data set's stations within the stand-in's 1 km, nearest first (88, 510, 628, 969 m)
        val names = listOf("臺北車站", "台大醫院", "善導寺", "西門")
        assertEquals(names, state.locations.map { it.name })
        // Lets the new state reach Compose before the texts are read.
        ShadowLooper.idleMainLooper()
        val shown = texts(nearby.window.decorView)
        // Filtering the shown texts down to the names keeps their order on screen, so this checks
        // the display order as well as the set.
        assertEquals(names, shown.filter { it in names })

        // a place opens the buses passing it
        click(nearby.window.decorView, "臺北車站")
        // The tap is expected to start PassbyActivity at once.
        val next = shadowOf(nearby).nextStartedActivity
        assertEquals(PassbyActivity::class.java.name, next.component?.className)

        // Built from the recorded intent, so the passby screen receives whatever the nearby screen
        // put in it.
        val passby = Robolectric.buildActivity(PassbyActivity::class.java, next).setup().get()
        val pvm = ViewModelProvider(passby)[PassByViewModel::class.java]
        // takeIf keeps waiting past an empty list, not just past a missing value.
        val stops = waitFor { pvm.getUiData().value?.stops?.takeIf { it.isNotEmpty() } }
        // within the stand-in's 300 m only Taipei Main Station: both ways of the data set's routes 307 and 0 South (the app asks in Chinese)
        assertEquals(setOf("臺北車站"), stops.map { it.stop.stopName }.toSet())
        // The names are sorted before comparing, because the order of the four rows is not part of
        // the check.
        assertEquals(listOf("0南", "0南", "307", "307"), stops.map { it.stop.routeName }.sorted())

        // a row opens its stop's sheet
        val row = stops.first().stop
        // Lets the loaded stops reach Compose before their row is looked for.
        ShadowLooper.idleMainLooper()
        click(passby.window.decorView, row.routeName + " - " + row.pathName)
        // Waited for, because the dialog fragment may only be added after the click returns.
        val sheet = waitFor { passby.supportFragmentManager.findFragmentByTag("fragment_dialog_action") as? ActionSheetFragment }
        // The arguments nest a bundle under bundle_key_extras, and the stop inside it must equal
        // the tapped row's stop.
        assertEquals(row, sheet.requireArguments().getBundle("bundle_key_extras")!!.getParcelable<Stop>("bus_common_bundle_stop"))
    }

    @Test
    fun withoutLocationPermissionTheNoLocationScreenAsksForIt() {
        // Without locateDevice the screen gets no location, and the view model is expected to ask
        // for the permission.
        val nearby = Robolectric.buildActivity(NearbyActivity::class.java, Intent(app, NearbyActivity::class.java)).setup().get()
        val vm = ViewModelProvider(nearby)[NearbyViewModel::class.java]
        val state = waitFor { vm.stateLiveData.value as? NearbyState.NoLocationState }
        assertTrue(state.showPermissionRequest)
        ShadowLooper.idleMainLooper()
        // The English texts follow from Robolectric's default locale. The station names, by
        // contrast, come from the data in Chinese.
        assertTrue(texts(nearby.window.decorView).containsAll(listOf("Location unavailable", "Allow location")))
    }

    @Test
    fun farFromEveryStopTheListIsEmpty() {
        // A point with no station within the server's search radius.
        TestEnvironment.locateDevice(app, 23.0, 120.2)
        val nearby = Robolectric.buildActivity(NearbyActivity::class.java, Intent(app, NearbyActivity::class.java)).setup().get()
        val vm = ViewModelProvider(nearby)[NearbyViewModel::class.java]
        val state = waitFor { vm.stateLiveData.value as? NearbyState.LocationsState }
        assertTrue(state.locations.isEmpty())
        ShadowLooper.idleMainLooper()
        // Only the empty-list text is checked, not the absence of rows.
        assertTrue(texts(nearby.window.decorView).contains("Nothing here yet"))
    }

    @Test
    fun theDestinationsMapPickerOpensAtTheDeviceWithThePlacesNearIt() {
        // The device is placed in Taichung, far from the Taipei stations of the other tests.
        TestEnvironment.locateDevice(app, 24.1575, 120.666)
        val nearby = Robolectric.buildActivity(NearbyActivity::class.java, Intent(app, NearbyActivity::class.java)).setup().get()
        waitFor { ViewModelProvider(nearby)[NearbyViewModel::class.java].stateLiveData.value as? NearbyState.LocationsState }
        // the map button of the destination field (the second field)
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        // The destination field is the second field with this tag, so the last match in tree order
        // is its map button.
        val button = all(root(nearby.window.decorView)).last { it.config.getOrNull(SemanticsProperties.TestTag) == "placeview_map" }
        // The tagged node may not carry the click itself, so the first clickable node in its
        // subtree gets it.
        all(button).first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
        // The picker is started for a result, so it appears in nextStartedActivityForResult, not
        // nextStartedActivity.
        val started = shadowOf(nearby).nextStartedActivityForResult
        assertEquals(PlacePickerActivity::class.java.name, started.intent.component?.className)

        val picker = Robolectric.buildActivity(PlacePickerActivity::class.java, started.intent).setup().get()
        ComposeScreen.waitUntil { "科博館" in ComposeScreen.texts(picker) }
        // A Taipei station must not be shown, since the picker opens at the device in Taichung.
        assertFalse("臺北車站" in ComposeScreen.texts(picker))
    }

    @Test
    fun theDestinationIsSearchedByNameAmongTheStandInsSuggestions() {
        TestEnvironment.locateDevice(app, 25.0455, 121.5170)
        val nearby = Robolectric.buildActivity(NearbyActivity::class.java, Intent(app, NearbyActivity::class.java)).setup().get()
        val vm = ViewModelProvider(nearby)[NearbyViewModel::class.java]
        waitFor { vm.stateLiveData.value as? NearbyState.LocationsState }
        // Clicking the field's text reaches its clickable ancestor, which starts the search for a
        // result.
        click(nearby.window.decorView, "Routes that take you there")
        val started = shadowOf(nearby).nextStartedActivityForResult
        assertEquals(PlaceSearchActivity::class.java.name, started.intent.component?.className)

        val search = Robolectric.buildActivity(PlaceSearchActivity::class.java, started.intent).setup().get()
        // Typing is done through the SetText action of the first node that accepts it, which is
        // the search field.
        find(search.window.decorView) { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("101"))
        // the stand-in's suggestion for "101": Taipei 101 with its address
        val address = "No. 7, Sec. 5, Xinyi Rd., Xinyi Dist., Taipei"
        // The getter returns the texts only once the address is among them, so waitFor keeps
        // polling until the suggestion appears.
        waitFor { texts(search.window.decorView).takeIf { address in it } }
        click(search.window.decorView, address)
        // Choosing a suggestion finishes the search and leaves a result intent behind.
        assertTrue(search.isFinishing)
        val result = shadowOf(search).resultIntent

        // The result is handed to the nearby screen by hand, since the two activities were built
        // separately and nothing links their results.
        shadowOf(nearby).receiveResult(started.intent, Activity.RESULT_OK, result)
        ShadowLooper.idleMainLooper()
        // The as cast fails the test if the destination is anything but a Selected.
        val dst = vm.getSelectedDestination().value as PlaceSelection.Selected
        assertEquals("Taipei 101", dst.displayText)
        // The latitude is compared within 1e-6 degrees, as it is a Double.
        assertEquals(25.0336, dst.placeData.latitude, 1e-6)
        assertTrue("Taipei 101" in texts(nearby.window.decorView))
    }
}
