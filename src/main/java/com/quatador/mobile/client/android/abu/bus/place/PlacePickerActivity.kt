/*
 * Lets the user choose either a map position or one of the places found around it, and returns the
 * choice as an activity result. Contract puts an Input into the intent. onCreate reads it back,
 * picks the start point and builds a Compose screen in which the camera drives the view model:
 * each time the map comes to rest, nearby places are fetched around the camera's target. The
 * confirm row and the list rows both end in finishWith, which sets RESULT_OK with either a point
 * extra or a place extra. Contract.parseResult turns that back into Result.Picked or
 * Result.Selected.
 */
package com.quatador.mobile.client.android.abu.bus.place

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.viewModels
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import api.log.ApiLogger
import app.bus.theme.BusTheme
import app.location.LocationHelper
import com.quatador.mobile.client.android.abu.bus.R
import com.google.android.gms.maps.model.CameraPosition
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.rememberCameraPositionState
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.IntentCompat
import app.directions2.PickerPlace
import com.google.android.gms.maps.model.LatLng
import com.quatador.mobile.client.android.abu.bus.model.GossipPlace
import kotlinx.parcelize.Parcelize

/** A point on the map and the places at it: returns the point (its address is looked up by the caller) or a place. */
class PlacePickerActivity : AppCompatActivity() {

    /**
     * The place to start from; when isEmpty is true, its position is ignored and the last known
     * location is used instead.
     */
    @Parcelize
    data class Input(val place: PickerPlace, val isEmpty: Boolean) : Parcelable

    sealed class Result {
        /** A point; null when the picker was left without one. */
        data class Picked(val latLng: LatLng?) : Result()
        /**
         * A place chosen from the nearby list. Its id, label and position come from the nearby
         * result, and the field that PlaceSearchActivity fills with an address is passed as an
         * empty string.
         */
        data class Selected(val place: GossipPlace) : Result()
    }

    /**
     * Launches the picker for an Input and reads its answer back as a Result, using the same
     * private extra keys on both sides.
     */
    class Contract : ActivityResultContract<Input, Result>() {
        override fun createIntent(context: Context, input: Input): Intent =
            Intent(context, PlacePickerActivity::class.java).putExtra(EXTRA_INPUT, input)

        /**
         * Extras are only read on RESULT_OK. A place extra wins over a point extra. For example,
         * leaving with back gives RESULT_CANCELED, so data is null, place is null, and the result
         * is Picked(null).
         */
        override fun parseResult(resultCode: Int, intent: Intent?): Result {
            val data = intent?.takeIf { resultCode == Activity.RESULT_OK }
            val place = data?.let { IntentCompat.getParcelableExtra(it, EXTRA_PLACE, GossipPlace::class.java) }
            return if (place != null) Result.Selected(place)
            else Result.Picked(data?.let { IntentCompat.getParcelableExtra(it, EXTRA_POINT, LatLng::class.java) })
        }
    }

    private val viewModel: PlacePickerViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val input = IntentCompat.getParcelableExtra(intent, EXTRA_INPUT, Input::class.java)
        // The start is the input's position unless isEmpty is set. For example, Input(place at
        // some LatLng, isEmpty = false) starts there, while isEmpty = true, a missing Input or a
        // null latLng falls back to LocationHelper.lastLocationOrDefault.
        val start = input?.place?.latLng?.takeUnless { input.isEmpty }
            ?: LocationHelper.lastLocationOrDefault.let { LatLng(it.latitude, it.longitude) }
        // Created once and passed to every nearby fetch.
        val logger = ApiLogger(this)
        setContent {
            BusTheme {
                // The camera is remembered across recompositions and opens at zoom 16 centred on
                // the start.
                val camera = rememberCameraPositionState { position = CameraPosition.fromLatLngZoom(start, 16f) }
                // the places at the point, again each time the map comes to rest
                LaunchedEffect(camera.isMoving) {
                    // The second argument is true while the camera rests exactly on the start
                    // point, which holds for the first fetch and after a pan back to the identical
                    // LatLng.
                    if (!camera.isMoving) viewModel.fetchNearbyFromRemote(camera.position.target, start == camera.position.target, logger)
                }
                // A missing value at any level (no emission yet, a failed result, a null list)
                // yields an empty list, so the map and the list simply show nothing.
                val places = viewModel.nearbyResults.observeAsState().value?.places?.getOrNull()?.places.orEmpty()
                Column {
                    GoogleMap(modifier = Modifier.weight(1f), cameraPositionState = camera) {
                        // One marker per nearby place, titled with the same label the list uses.
                        places.forEach { Marker(state = MarkerState(it.place.location!!), title = getPlaceLabel(it.place)) }
                    }
                    // Confirming returns the camera's current centre, not a place, so Contract
                    // yields Picked with that point.
                    Text(
                        stringResource(R.string.place_picker_confirm),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { finishWith(Intent().putExtra(EXTRA_POINT, camera.position.target)) }
                            .padding(16.dp),
                        color = MaterialTheme.colors.primary
                    )
                    // Both the map and the list have weight 1f, so they split the height left
                    // after the confirm row equally.
                    LazyColumn(modifier = Modifier.weight(1f)) {
                        items(places) {
                            Text(
                                getPlaceLabel(it.place),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        val place = GossipPlace(it.place.id!!, getPlaceLabel(it.place), "", it.place.location!!)
                                        finishWith(Intent().putExtra(EXTRA_PLACE, place))
                                    }
                                    .padding(16.dp)
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Both kinds of choice go through here, so the result code is RESULT_OK and the intent carries
     * exactly one of EXTRA_POINT or EXTRA_PLACE.
     */
    private fun finishWith(data: Intent) {
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    companion object {
        private const val EXTRA_INPUT = "input"
        private const val EXTRA_PLACE = "place"
        private const val EXTRA_POINT = "point"
    }
}
