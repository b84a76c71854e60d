package com.quatador.mobile.client.android.abu.bus.stoptime

import app.ComposeTree
import app.TestEnvironment
import app.api2.RouteRetrofit
import arrival.EstimationFactory
import estimation.EstimationChangePayload
import estimation.styledText
import estimation2.EstimationRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StopTimeCheckTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            TestEnvironment.startServer()
        }
    }

    @Test
    fun theTimerShowsTheStandInsEstimateOfItsStop() {
        val context = RuntimeEnvironment.getApplication()
        val stop = runBlocking { RouteRetrofit.api.getRouteFile(101, "en") }.getOrThrow()
            .pathList.first { it.pathId == 0 }.stopList.first { it.stopName == "Shandao Temple" }

        val activity = Robolectric.buildActivity(StopTimeCheckActivity::class.java,
            StopTimeCheckActivity.createIntent(context, stop)).setup().visible().get()
        var texts = emptyList<String>()
        for (i in 0 until 100) {
            ShadowLooper.idleMainLooper()
            texts = ComposeTree.texts(activity.window.decorView)
            if (stop.stopName in texts) break
            Thread.sleep(100)
        }

        // The stand-in's estimate of the stop, read now and a moment later (a minute may turn between).
        val expected = (0..1).map {
            val estimate = runBlocking { EstimationRepository().fetchRouteEstimation(101) }!!.estimations[stop.stopId]
            EstimationChangePayload(stop, EstimationFactory.status(estimate), estimate).styledText(context, false).toString()
        }
        assertTrue(texts.toString(), "307 - To Taipei City Hall" in texts && stop.stopName in texts)
        assertTrue("$texts vs $expected", texts.any { it in expected })
    }
}
