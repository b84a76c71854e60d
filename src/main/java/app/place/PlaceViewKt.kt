/*
 * Shows a rounded, clickable row with a header, the current place text (or a hint when none is
 * set), a clear icon and a map icon, and reports every change through onPlaceUpdated. Tapping the
 * row opens a place search seeded with the last known location. Tapping the map icon opens a
 * picker. A search result or a picker selection is reported at once as PlaceSelection.Selected. A
 * raw coordinate from the picker is stored in latLng state, reverse-geocoded by a LaunchedEffect,
 * reported, and then cleared.
 */
package app.place

import android.content.Context
import android.location.Location
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.google.android.gms.maps.model.LatLng
import com.joanzapata.iconify.Icon
import com.joanzapata.iconify.fonts.IoniconsIcons
import com.quatador.mobile.client.android.abu.bus.model.GossipPlace
import com.quatador.mobile.client.android.abu.bus.place.PlacePickerActivity
import com.quatador.mobile.client.android.abu.bus.place.PlaceSearchActivity
import app.bus.theme.BusTheme
import app.directions2.PickerPlace
import app.directions2.PlaceData
import app.directions2.ViewTracker
import app.location.LocationHelper
import app.location.getGeocodedAddress
import app.res.ResourceIds
import app.res.ValueIds
import bus.ui.view.IconFontIcon

@Composable
fun PlaceView(
    modifier: Modifier = Modifier,
    headerText: String,
    hintText: String,
    isSuppressed: Boolean = false,
    placeSelection: PlaceSelection = PlaceSelection.Empty,
    viewTracker: ViewTracker? = null,
    onPlaceUpdated: (PlaceSelection) -> Unit
) {
    // The launcher callbacks and the effect are registered once, so they read through this updated
    // state to call the newest lambda rather than the one from the first composition.
    val currentOnPlaceUpdated by rememberUpdatedState(onPlaceUpdated)
    val context = LocalContext.current
    val searchResultLauncher: ManagedActivityResultLauncher<LatLng, GossipPlace?> =
        rememberLauncherForActivityResult(contract = PlaceSearchActivity.Contract()) {
            it?.let { it1 -> currentOnPlaceUpdated(it1.toPlaceData()) }
        }
    // Holds a picked coordinate that still needs an address; null means nothing is pending.
    val latLng = remember { mutableStateOf<LatLng?>(null) }
    // The effect restarts whenever the coordinate changes. Resetting it to null afterwards means
    // that picking the same LatLng again is still a state change, so it is geocoded again rather
    // than ignored.
    LaunchedEffect(latLng.value) {
        latLng.value?.let {
            currentOnPlaceUpdated(it.resolveAddress(context))
            latLng.value = null
        }
    }
    val pickerLauncher: ManagedActivityResultLauncher<PlacePickerActivity.Input, PlacePickerActivity.Result> =
        rememberLauncherForActivityResult(contract = PlacePickerActivity.Contract()) {
            // Picked carries only a coordinate, which needs the suspend address lookup and so goes
            // through the effect. Selected already carries a full place and is reported directly.
            when (it) {
                is PlacePickerActivity.Result.Picked -> latLng.value = it.latLng
                is PlacePickerActivity.Result.Selected -> currentOnPlaceUpdated(it.place.toPlaceData())
            }
        }

    // An empty display text controls the hint text and colour shown here and the picker's isEmpty
    // flag.
    val isEmptyPlaceSelection = placeSelection.displayText.isEmpty()
    Row(
        modifier = modifier
            .clickable {
                viewTracker?.trackPlaceSearch()
                searchResultLauncher.launch(LocationHelper.lastLocationOrDefault.toLatLng())
            }
            .background(
                colorResource(ValueIds.value21),
                shape = RoundedCornerShape(4.dp)
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        PlaceViewIcon(
            modifier = Modifier.testTag("placeview_clean"),
            icon = IoniconsIcons.ion_ios_close
            ) {
            viewTracker?.trackPlaceSelected()
            // Clearing reports PlaceSelection.Empty, so the row falls back to hintText on the next
            // composition.
            onPlaceUpdated(PlaceSelection.Empty)
        }
        Text(
            headerText,
            modifier = Modifier.padding(start = 8.dp),
            color = colorResource(ValueIds.value5),
            fontSize = BusTheme.getTextSp(16),
            maxLines = 1
        )
        // weight(1f) makes this text take the remaining width, which keeps the two icons pinned to
        // the row's edges.
        Text(
            if (isEmptyPlaceSelection) hintText else placeSelection.displayText,
            color = if (isEmptyPlaceSelection) colorResource(ValueIds.value28)
            else colorResource(ValueIds.value27),
            fontSize = BusTheme.getTextSp(16),
            modifier = Modifier.weight(1f),
            maxLines = 1
        )
        PlaceViewIcon(
            modifier = Modifier
                .padding(end = 4.dp)
                .testTag("placeview_map"),
            icon = IoniconsIcons.ion_ios_navigate
        ) {
            viewTracker?.trackPlaceClear()
            // The picker gets the current place plus an isEmpty flag, which is true if the view is
            // suppressed or no place text is shown.
            pickerLauncher.launch(
                PlacePickerActivity.Input(
                    PickerPlace.from(placeSelection.placeData),
                    isEmpty = isSuppressed || isEmptyPlaceSelection
                )
            )
            viewTracker?.trackScreenView()
        }
    }
}

/**
 * Draws a 28dp icon centred in a fixed 30×40dp box. Only the icon itself is clickable, and the
 * tint and content description default to resource values.
 */
@Composable
private fun PlaceViewIcon(
    modifier: Modifier = Modifier,
    icon: Icon,
    color: Color = colorResource(ValueIds.value22),
    contentDescription: String = LocalContext.current.getString(ResourceIds.placeViewIconDescription),
    onClick: () -> Unit
) {
    Box(modifier = modifier.size(30.dp, 40.dp), contentAlignment = Alignment.Center) {
        IconFontIcon.ShowIconFont(
            modifier = Modifier
                .clickable { onClick.invoke() }
                .size(28.dp, 28.dp),
            icon = icon,
            tint = color,
            contentDescription = contentDescription
        )
    }
}

private fun Location.toLatLng(): LatLng {
    return LatLng(latitude, longitude)
}

/**
 * Copies the search result's id, name, address and position. The label is the name with
 * surrounding whitespace removed.
 */
private fun GossipPlace.toPlaceData(): PlaceSelection.Selected {
    return PlaceSelection.Selected(
        PlaceData(id, name, address, latLng),
        trimmedLabel = name.trim(),
    )
}

/**
 * @param displayText To be displayed on placeview when the location is converted to place data
 */
fun Location.placeDataFromLocation(
    placeData: PlaceSelection,
    displayText: String = placeData.displayText
): PlaceSelection {
    // Keeps only this location's coordinates, with an empty id, name and address. For example, if
    // the given selection's displayText is "Home", the result is labelled "Home" at this location.
    return PlaceSelection.Selected(
        PlaceData("", "", "", LatLng(latitude, longitude)),
        trimmedLabel = displayText
    )
}

// Turns this position into a selected place, using the reverse-geocoded address as its label.
private suspend fun LatLng.resolveAddress(context: Context): PlaceSelection.Selected {
    // A null geocoding result becomes an empty string, which gives the place an empty address and
    // an empty label.
    val address = getGeocodedAddress(context, longitude, latitude).orEmpty()
    return PlaceSelection.Selected(PlaceData("", "", address, this), address.trim())
}
