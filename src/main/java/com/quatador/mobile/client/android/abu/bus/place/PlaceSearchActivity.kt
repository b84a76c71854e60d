/*
 * Runs a text search for places around one point and returns the chosen result as a GossipPlace.
 * Contract puts the point into the intent. onCreate reads it, or falls back to the last known
 * location, and runs an empty search at once. Every text change, search action and clear then
 * calls viewModel.search with that same point. The view model's state and event flows drive
 * PlaceSearchScreen, and picking a result goes to select, which builds the place, sets RESULT_OK
 * and finishes.
 */
package com.quatador.mobile.client.android.abu.bus.place

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.IntentCompat
import com.google.android.gms.maps.model.LatLng
import com.quatador.mobile.client.android.abu.bus.model.GossipPlace
import com.quatador.mobile.client.android.abu.bus.model.POIData
import analytics.LogSource
import app.bus.theme.BusTheme
import app.location.LocationHelper
import placesearch.ui.PlaceSearchScreen

/** Searches a place by name around a point (place suggestions, stops, the local history) and returns the chosen one. */
class PlaceSearchActivity : AppCompatActivity() {

    /**
     * The result is null when the search ends with any code other than RESULT_OK or with no
     * intent.
     */
    class Contract : ActivityResultContract<LatLng, GossipPlace?>() {
        override fun createIntent(context: Context, input: LatLng): Intent =
            Intent(context, PlaceSearchActivity::class.java).putExtra(EXTRA_LOCATION, input)

        override fun parseResult(resultCode: Int, intent: Intent?): GossipPlace? =
            intent?.takeIf { resultCode == Activity.RESULT_OK }
                ?.let { IntentCompat.getParcelableExtra(it, EXTRA_PLACE, GossipPlace::class.java) }
    }

    private val viewModel: PlaceSearchViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a location extra, the search centres on LocationHelper.lastLocationOrDefault.
        val location = IntentCompat.getParcelableExtra(intent, EXTRA_LOCATION, LatLng::class.java)
            ?: LocationHelper.lastLocationOrDefault.let { LatLng(it.latitude, it.longitude) }
        // an empty query lists the history
        viewModel.search("", location = location)
        setContent {
            BusTheme {
                // rememberSaveable keeps the typed text across recreation of the activity.
                var input by rememberSaveable { mutableStateOf("") }
                val state by viewModel.state.collectAsState()
                // The current event is passed to the screen as action; requestDismissDialog calls
                // clearEvent to drop it.
                val action by viewModel.events.collectAsState()
                // Each search callback passes the same location, so results stay centred on the
                // point fixed in onCreate.
                PlaceSearchScreen(
                    spaceId = LogSource.RoutePlanning,
                    userInput = input,
                    pageState = state,
                    action = action,
                    onSearchTextChanged = {
                        input = it
                        viewModel.search(it, location = location)
                    },
                    onSearchActionClicked = { viewModel.search(it, location = location) },
                    onSearchCleanClicked = {
                        input = ""
                        viewModel.search("", location = location)
                    },
                    onResultClicked = { select(it.poiData) },
                    onSearchActionDeleteHistoryClicked = viewModel::deleteHistory,
                    requestDeleteHistory = viewModel::resetHistory,
                    requestDismissDialog = viewModel::clearEvent
                )
            }
        }
    }

    /**
     * Turns a clicked result into the returned GossipPlace and ends the activity.
     */
    private fun select(poi: POIData) {
        // kept in the history, then handed back
        viewModel.deletePoi(poi)
        // The id is GOSSIP_PREFIX followed by the result's name, so two results with the same name
        // get the same id. The address and coordinates come straight from the POIData.
        val place = GossipPlace(GOSSIP_PREFIX + poi.name, poi.name, poi.address, LatLng(poi.lat, poi.lon))
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_PLACE, place))
        finish()
    }

    companion object {
        private const val EXTRA_LOCATION = "location"
        private const val EXTRA_PLACE = "place"
        /**
         * Prepended to a result's name to form the returned place's id.
         */
        private const val GOSSIP_PREFIX = "yahoo_poi:"
    }
}
