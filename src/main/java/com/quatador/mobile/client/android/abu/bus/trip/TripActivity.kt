/*
 * Lists trip lines grouped by region, fetched through RouteRetrofit in "zh" or "en" by locale, and
 * tinted with the app colour from settings. A line's bus button opens the route screen; its
 * ticket, timetable and web buttons open their URLs in a custom tab. The regions start as null
 * while loading, then hold the request's Result.
 */
package com.quatador.mobile.client.android.abu.bus.trip

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.produceState
import app.api2.RouteRetrofit
import app.extensions.launchCustomTab
import app.settings.AppSettings
import app.settings.SettingsHelper
import app.transit.Route
import app.transit.TripLine
import app.transit.TripRegion
import app.trip.ui.TripScreen
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2

/**
 * Taiwan travel: the trip lines of each region, from `bustracker/data/taiwantrip_{lang}.xml`. A line's bus button
 * opens its route; its ticket, timetable and web buttons open their pages.
 */
class TripActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a Chinese locale gets "zh"; every other locale falls back to "en".
        val lang = if (AppSettings.isChineseLocale()) "zh" else "en"
        val settings = SettingsHelper(this)
        setContent {
            // Keyed on nothing, the request runs once when this enters composition; TripScreen
            // sees null until it finishes.
            val regions = produceState<Result<List<TripRegion>>?>(null) {
                value = RouteRetrofit.api.getTaiwanTripData(lang)
            }
            TripScreen(
                regions,
                settings.appColorLightFlow.collectAsState(),
                onPageSelected = {},
                onBusClick = ::openRoute,
                onTicketClick = { open(it.ticketUrl) },
                onTimeClick = { open(it.timeUrl) },
                onWebClick = { open(it.webUrl) }
            )
        }
    }

    private fun openRoute(line: TripLine) =
        RouteActivityV2.start(this, Route("", "", line.routeKey, 0, line.name, line.description, "", 0))

    private fun open(url: String) = launchCustomTab(Uri.parse(url))

    companion object {
        fun createIntent(context: Context) = Intent(context, TripActivity::class.java)
    }
}
