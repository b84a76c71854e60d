/*
 * Each row hands its place to onSelected on a tap. The screen holds no state of its own, so it
 * redraws entirely from the state passed in.
 */
package app.nearby.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.nearby.NearbyViewModel
import app.res.DrawableIds
import app.res.ResourceIds
import app.transit.Place2

/** The places around the user, nearest first, each with the routes that stop there; an empty list shows the empty view. */
@Composable
fun NearbyLocationsScreen(places: NearbyViewModel.NearbyState.LocationsState, onSelected: (Place2) -> Unit) {
    if (places.locations.isEmpty()) {
        showEmptyView(
            modifier = Modifier.fillMaxSize(),
            icon = DrawableIds.nearbyEmpty,
            title = stringResource(ResourceIds.emptyTitle),
            message = stringResource(ResourceIds.emptyMessage)
        )
        // Returning early keeps the list from also being composed under the empty view.
        return
    }
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // Keying each row by its place's key keeps the row's state tied to that place when the
        // list reorders. The keys must be unique, or LazyColumn throws.
        items(places.locations, key = { it.key() }) { place ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onSelected(place) }
                    .padding(horizontal = 16.dp, vertical = 10.dp)
            ) {
                Text(place.name, fontSize = 16.sp, color = MaterialTheme.colors.primary)
                // The route names are joined with commas, so routes 307 and 52 show as "307, 52";
                // a place without routes shows an empty line.
                Text(place.routes.joinToString(", ") { it.routeName }, fontSize = 14.sp)
            }
            Divider()
        }
    }
}
