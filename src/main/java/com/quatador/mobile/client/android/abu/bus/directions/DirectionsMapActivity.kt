/*
 * Draws one planned route from a parcelable list of RouteItem. The list is split by type: points
 * become map markers, and segments become coloured polylines plus a scrolling list of their
 * instructions. The map and the list each take half of the height. The camera opens on the first
 * point at zoom 14.
 */
package com.quatador.mobile.client.android.abu.bus.directions

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.os.BundleCompat
import androidx.core.os.bundleOf
import app.bus.theme.BusTheme
import app.maproute.RouteItem
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.PolyUtil
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.Polyline
import com.google.maps.android.compose.rememberCameraPositionState

/** One planned route on the map: each step's line in its colour, the start and end marked; the steps listed below. */
class DirectionsMapActivity : AppCompatActivity() {
    companion object {
        private const val EXTRA_ITEMS = "route_items"

        /**
         * Callers put this bundle into the intent's extras, and onCreate reads the list back under
         * the same key.
         */
        fun createExtras(items: ArrayList<RouteItem>): Bundle = bundleOf(EXTRA_ITEMS to items)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras or a missing list give an empty list, so the screen shows an empty map
        // and an empty list.
        val items = intent.extras?.let { BundleCompat.getParcelableArrayList(it, EXTRA_ITEMS, RouteItem::class.java) }.orEmpty()
        val points = items.filterIsInstance<RouteItem.Point>()
        val segments = items.filterIsInstance<RouteItem.Segment>()
        // With no points the camera falls back to latitude 0, longitude 0.
        val start = points.firstOrNull()?.let { LatLng(it.lat, it.lon) } ?: LatLng(0.0, 0.0)
        setContent {
            BusTheme {
                // The initializer runs only when the state is first remembered, so recompositions
                // keep the user's pans and zooms.
                val camera = rememberCameraPositionState { position = CameraPosition.fromLatLngZoom(start, 14f) }
                Column {
                    GoogleMap(modifier = Modifier.weight(1f), cameraPositionState = camera) {
                        segments.forEach { s ->
                            s.polyline?.let { Polyline(points = PolyUtil.decode(it), color = Color(s.color)) }
                        }
                        // The marker's title is the point's resId as it stands.
                        points.forEach { Marker(state = MarkerState(LatLng(it.lat, it.lon)), title = it.resId) }
                    }
                    LazyColumn(modifier = Modifier.weight(1f)) {
                        items(segments) { Text(it.instructions, Modifier.fillMaxWidth().padding(16.dp)) }
                    }
                }
            }
        }
    }
}
