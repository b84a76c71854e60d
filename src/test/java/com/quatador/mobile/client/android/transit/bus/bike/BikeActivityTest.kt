package com.quatador.mobile.client.android.transit.bus.bike

import android.location.Location
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import app.StandIn
import app.TestEnvironment
import app.bus.BikeStationRepository
import app.composeTexts
import app.idleUntil
import app.location.LocationHelper
import app.startFromTile
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.URL
import java.util.zip.InflaterInputStream

@RunWith(RobolectricTestRunner::class)
class BikeActivityTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            TestEnvironment.startServer()
        }
    }

    private val fengChia = Location("test").apply { latitude = 24.1795; longitude = 120.6452 }

    @After
    fun clock() {
        StandIn.setClock(null)
        LocationHelper.setLastLocation(null)
    }

    /** The stand-in's stations (all regions) at its clock: name, occupied and free bays, nearest first from Feng Chia. */
    private fun feedNearestFirst(): List<Triple<String, Int, Int>> {
        val xml = InflaterInputStream(URL(TestEnvironment.startServer() + "busserver/bike_twn.xml").openStream()).reader().readText()
        return Regex("<station ([^>]*)/>").findAll(xml).map { m ->
            val a = Regex("(\\w+)=\"([^\"]*)\"").findAll(m.groupValues[1]).associate { it.groupValues[1] to it.groupValues[2] }
            val at = Location("feed").apply { latitude = a["lat"]!!.toDouble(); longitude = a["lon"]!!.toDouble() }
            val total = a["total"]!!.toInt()
            val occupied = a["occupied"]!!.toInt()
            Pair(at.distanceTo(fengChia), Triple(a["name"]!!, occupied, total - occupied))
        }.sortedBy { it.first }.map { it.second }.toList()
    }

    @Test
    fun theBikeTileListsTheStationsNearestFirstWithTheirBays() {
        StandIn.setClock(StandIn.today(12))
        LocationHelper.setLastLocation(fengChia)
        val intent = startFromTile(0, 0)
        assertEquals(BikeActivity::class.java.name, intent.component?.className)
        val bike = Robolectric.buildActivity(BikeActivity::class.java, intent).setup().get()
        val expected = feedNearestFirst()
        idleUntil { layOut(bike); composeTexts(bike).contains(expected[0].first) }

        // each row: occupied bays, the name, its update time and distance, free bays
        val texts = composeTexts(bike)
        val shown = expected.filter { it.first in texts }
        assertTrue(texts.toString(), shown.size >= 2)
        assertEquals(expected.take(shown.size), shown)
        for ((name, occupied, free) in shown) {
            val at = texts.indexOf(name)
            assertEquals(occupied.toString(), texts[at - 1])
            assertEquals(free.toString(), texts.drop(at + 1).first { it.all(Char::isDigit) })
        }
    }

    @Test
    fun aFeedThatFailsGivesAnEmptyStationList() {
        // the stand-in has no such feed (404)
        assertEquals(emptyList<Any>(), runBlocking { BikeStationRepository().fetchBikeStations("no_such_feed") })
    }

    /**
     * Robolectric draws no frames: Compose content that changes inside a layout of fixed size waits for the next
     * drawn frame to be measured. This lays out the screen's Compose roots as that frame (or Compose's test rule) would.
     */
    private fun layOut(activity: BikeActivity) {
        fun roots(v: View): List<RootForTest> = listOfNotNull(v as? RootForTest) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList())
        roots(activity.window.decorView).forEach { it.measureAndLayoutForTest() }
    }
}
