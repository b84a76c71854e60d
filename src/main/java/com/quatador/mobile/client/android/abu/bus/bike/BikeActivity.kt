/*
 * Builds a bike-sharing screen in Jetpack Compose: a top bar whose settings button opens a display
 * dialog, a Google map of stations under a bottom sheet that lists them, and a banner ad at the
 * foot. Every input arrives as a State or a callback from the caller. A tap on a marker, the map
 * or a list row goes out through onBikeStationSelected and comes back as BikeData.currentPosition,
 * which both the map and the list read. The map moves its camera to the selection or to the user,
 * and draws markers only for stations inside the visible bounds once the camera stops. The sheet's
 * drag fraction sets the map's bottom padding.
 */
package com.quatador.mobile.client.android.abu.bus.bike

import android.annotation.SuppressLint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.*
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import bus.ui.actionbar.BusTopAppBar
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapType
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.rememberCameraPositionState
import com.quatador.mobile.client.android.abu.bus.ui.view.BusDialog
import bus.ui.view.BusRadioButtonList
import components.currentFraction
import kotlinx.collections.immutable.ImmutableMap
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.location.LocationHelper
import app.transit.BikeStation
import res.R
import app.settings.SettingsHelper.BikeMapDisplayLayer
import app.settings.SettingsHelper.BikeStationDisplay
import app.bus.theme.BusTheme
import app.bus.theme.LocalBusColors
import app.bus.theme.LocalTextStyles
import app.bus.theme.BusTheme.getTextSp as scaledSp
import app.extensions.sendYi13nEvent
import app.bus.ui.BusBannerAd
import app.bus.ui.BusMangoLoader
import com.quatador.mobile.client.android.transit.bus.bike.BikeViewModel
import kotlin.math.roundToInt

/**
 * Stacks the sheet-and-map area above the banner ad; weight(1f) gives the box all the height the
 * ad leaves, and BoxWithConstraints exposes that height as maxHeight for sizing the sheet.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun BikeContent(
    userLocation: State<LatLng>,
    isMyLocationEnabled: State<Boolean>,
    bikeDataState: State<BikeViewModel.BikeData?>,
    isEnglish: Boolean,
    markerIconCreator: (BikeStation, isSelected: Boolean) -> BitmapDescriptor,
    bikeMapDisplayLayer: State<BikeMapDisplayLayer>,
    bikeStationDisplay: State<BikeStationDisplay>,
    onMapReady: () -> Unit,
    onMapSizeChanged: (IntSize) -> Unit,
    onBikeStationSelected: (BikeStation?) -> Unit
) {
    Column {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // The sheet starts Expanded, so on first layout the map padding begins near the
            // sheet's maximum height rather than its peek height.
            val scaffoldState = rememberBottomSheetScaffoldState(
                bottomSheetState = rememberBottomSheetState(BottomSheetValue.Expanded)
            )
            // Caps the sheet at half the available height and is passed to BikeSheet as its
            // maximum; for a 800dp box the sheet can grow to 400dp.
            val sheetMaxHeight = maxHeight * 0.5f
            // Kept as a plain Int so it can be mixed with the rounded Int in the padding formula;
            // it must stay equal to the 48.dp minHeight given to BikeSheet. With a 400dp maximum
            // and a currentFraction of 0.5, the padding is (400 - 48) * 0.5 + 48 = 224dp.
            val sheetPeekHeight = 48
            // The map's bottom padding follows the sheet between its peek height and its maximum height.
            val mapBottomPadding =
                ((sheetMaxHeight.value.roundToInt() - sheetPeekHeight) * scaffoldState.currentFraction + sheetPeekHeight).dp
            BottomSheetScaffold(
                sheetContent = {
                    BikeSheet(
                        minHeight = 48.dp,
                        maxHeight = sheetMaxHeight,
                        isEnglish = isEnglish,
                        bikeDataState = bikeDataState,
                        onBikeStationSelected = onBikeStationSelected
                    )
                },
                scaffoldState = scaffoldState,
                sheetShape = RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp),
                sheetElevation = 16.dp,
                sheetPeekHeight = sheetPeekHeight.dp
            ) {
                // Reading bikeDataState.value here, not inside BikeMap, makes this content
                // recompose whenever the view model publishes new data.
                BikeMap(
                    bikeMapDisplayLayer,
                    bikeStationDisplay,
                    isMyLocationEnabled,
                    userLocation,
                    mapBottomPadding,
                    markerIconCreator,
                    onMapReady,
                    onMapSizeChanged,
                    bikeDataState.value,
                    onBikeStationSelected
                )
            }
        }
        BusBannerAd()
    }
}

/**
 * Draws the map and its markers and keeps the camera and the visible-marker list in step with the
 * selected station, the user location and the sheet padding.
 */
@Composable
fun BikeMap(
    bikeMapDisplayLayer: State<BikeMapDisplayLayer>,
    bikeStationDisplay: State<BikeStationDisplay>,
    isMyLocationEnabled: State<Boolean>,
    userLocation: State<LatLng>,
    bottomPadding: Dp,
    markerIconCreator: (BikeStation, isSelected: Boolean) -> BitmapDescriptor,
    onMapReady: () -> Unit,
    onMapSizeChanged: (IntSize) -> Unit,
    bikeData: BikeViewModel.BikeData?,
    onBikeStationSelected: (station: BikeStation?) -> Unit
) {
    // derivedStateOf reads the two State objects, so MapProperties is rebuilt only when the
    // location toggle or the layer changes; zoom is held between 12 and 18.
    val mapProperties by remember {
        derivedStateOf {
            MapProperties(
                isMyLocationEnabled = isMyLocationEnabled.value,
                maxZoomPreference = 18f,
                minZoomPreference = 12f,
                mapType = bikeMapDisplayLayer.value.mapType()
            )
        }
    }
    var isMapLoaded by remember { mutableStateOf(false) }
    // This lambda runs only on first composition, so later location changes move the camera
    // through the effect below, not through this initial position at zoom 15.
    val cameraPositionState = rememberCameraPositionState {
        position = CameraPosition.fromLatLngZoom(userLocation.value, 15F)
    }
    // Set by a map or marker click so that the next camera animation is skipped.
    var startedProgrammaticCameraMove by remember { mutableStateOf(false) }
    // getOrNull turns a negative or out-of-range currentPosition into null, meaning no selection;
    // for example a currentPosition of -1 gives null.
    val selectedStation = bikeData?.sortedStations?.getOrNull(bikeData.currentPosition)
    // Holds only the stations drawn as markers; it stays empty until the first filtering pass
    // after the map loads.
    var stationsInMap by remember { mutableStateOf<List<BikeStation>>(emptyList()) }

    // The effect enters composition only after onMapLoaded, so no animation is attempted on an
    // unloaded map; when loading finishes it runs once and centres on the selection or the user.
    if (isMapLoaded) {
        // Re-runs when the selection or the user location changes. When a tap set the flag, the
        // camera stays put and the flag is cleared; a selection made from the list sets no flag,
        // so the camera animates to that station.
        LaunchedEffect(selectedStation, userLocation.value) {
            if (startedProgrammaticCameraMove) {
                startedProgrammaticCameraMove = false
                return@LaunchedEffect
            }

            // newLatLng changes only the target and keeps the current zoom; with no selection the
            // camera returns to the user location.
            cameraPositionState.animate(
                update = CameraUpdateFactory.newLatLng(
                    selectedStation?.let { LatLng(it.lat, it.lon) } ?: userLocation.value
                ),
                durationMs = 300
            )
        }
    }

    // The key is the station list itself, so a refreshed list is re-filtered even while the
    // camera is idle.
    LaunchedEffect(
        isMapLoaded,
        cameraPositionState.isMoving,
        bikeData?.sortedStations,
        selectedStation,
        bottomPadding,
        bikeStationDisplay.value
    ) {
        // Filtering waits until the camera stops, so it does not run on every frame of a pan;
        // isMoving turning false is a key change that re-triggers this effect.
        if (!isMapLoaded || cameraPositionState.isMoving) return@LaunchedEffect
        // A null station list or a null projection leaves no markers, because orEmpty turns the
        // null result into an empty list.
        stationsInMap = bikeData?.sortedStations?.let { stations ->
            cameraPositionState.projection?.let {
                filterByProjection(stations, it)
            }
        }.orEmpty()
    }

    // onSizeChanged reports the map's pixel size to the caller, and contentPadding keeps map
    // controls and the camera centre above the sheet.
    GoogleMap(
        modifier = Modifier.testTag("google_map").fillMaxSize().onSizeChanged(onMapSizeChanged),
        properties = mapProperties,
        cameraPositionState = cameraPositionState,
        onMapLoaded = {
            isMapLoaded = true
            onMapReady()
        },
        onMapClick = {
            if (selectedStation != null) startedProgrammaticCameraMove = true
            onBikeStationSelected(null)
        },
        contentPadding = PaddingValues(bottom = bottomPadding)
    ) {
        // The selected marker gets the highest zIndex so it draws over overlapping markers, and
        // markerIconCreator receives the selection flag to pick its icon. onClick returns true to
        // consume the tap, which stops the map's default marker handling. The flag is set only for
        // a marker that is not already selected: tapping the selected one leaves selectedStation
        // unchanged, so the camera effect would not run to clear the flag. The map click handler
        // likewise sets it only while a station is selected.
        stationsInMap.forEach { station ->
            val isSelected = selectedStation?.stationId == station.stationId
            Marker(
                state = MarkerState(LatLng(station.lat, station.lon)),
                onClick = { if (!isSelected) startedProgrammaticCameraMove = true; onBikeStationSelected(station); true },
                icon = markerIconCreator(station, isSelected),
                zIndex = if (isSelected) Float.MAX_VALUE else 0f
            )
        }
    }
}

/**
 * Shows two radio lists, one for the map layer and one for the station display. Each choice is
 * passed at once to its callback; closing the dialog goes only through onDismiss.
 */
@Composable
fun BikeMapOptionDialog(
    displayLayer: BikeMapDisplayLayer,
    stationDisplay: BikeStationDisplay,
    onMapDisplayLayerChanged: (BikeMapDisplayLayer) -> Unit,
    onStationDisplayChanged: (BikeStationDisplay) -> Unit,
    onDismiss: () -> Unit
) {
    BusDialog<Unit>(
        stringResource(R.string.bike_options_title),
        stringResource(R.string.confirm),
        "",
        null,
        onDismiss = {
            onDismiss()
        }
    ) { _, _, _, _ ->
        Column {
            Text(
                text = stringResource(R.string.bike_map_layer_title),
                style = LocalTextStyles.current.textHeader,
                modifier = Modifier.padding(horizontal = 24.dp)
            )
            BusRadioButtonList(
                options = BikeMapDisplayLayer.values().map { stringResource(it.layerName()) }.toImmutableList(),
                selectedIndex = displayLayer.ordinal,
                onOptionSelected = { onMapDisplayLayerChanged(BikeMapDisplayLayer.values()[it]) }
            )
            Text(
                text = stringResource(R.string.bike_station_display_title),
                style = LocalTextStyles.current.textHeader,
                modifier = Modifier.padding(start = 24.dp, top = 16.dp, end = 24.dp)
            )
            BusRadioButtonList(
                options = BikeStationDisplay.values().map { stringResource(it.displayName()) }.toImmutableList(),
                selectedIndex = stationDisplay.ordinal,
                onOptionSelected = { onStationDisplayChanged(BikeStationDisplay.values()[it]) }
            )
        }
    }
}

/**
 * Applies the bus theme and places the top bar over BikeContent; the content lambda ignores the
 * Scaffold padding parameter, which the lint suppression covers.
 */
@SuppressLint("UnusedMaterialScaffoldPaddingParameter")
@Composable
fun BikeScreen(
    userLocation: State<LatLng>,
    isMyLocationEnabled: State<Boolean>,
    bikeDataState: State<BikeViewModel.BikeData?>,
    isEnglish: Boolean,
    markerIconCreator: (BikeStation, isSelected: Boolean) -> BitmapDescriptor,
    bikeMapDisplayLayerState: State<BikeMapDisplayLayer>,
    bikeStationDisplayState: State<BikeStationDisplay>,
    onMapDisplayLayerChanged: (BikeMapDisplayLayer) -> Unit,
    onStationDisplayChanged: (BikeStationDisplay) -> Unit,
    onMapReady: () -> Unit,
    onMapSizeChanged: (IntSize) -> Unit,
    onBikeStationSelected: (BikeStation?) -> Unit
) {
    BusTheme {
        Scaffold(
            topBar = {
                BikeTopAppBar(
                    bikeDisplayLayer = bikeMapDisplayLayerState.value,
                    bikeStationDisplay = bikeStationDisplayState.value,
                    onBikeMapDisplayLayerChanged = onMapDisplayLayerChanged,
                    onBikeStationDisplayChanged = onStationDisplayChanged,
                )
            },
            content = {
                BikeContent(
                    userLocation = userLocation,
                    isMyLocationEnabled = isMyLocationEnabled,
                    bikeDataState = bikeDataState,
                    isEnglish = isEnglish,
                    markerIconCreator = markerIconCreator,
                    bikeMapDisplayLayer = bikeMapDisplayLayerState,
                    bikeStationDisplay = bikeStationDisplayState,
                    onMapReady = onMapReady,
                    onMapSizeChanged = onMapSizeChanged,
                    onBikeStationSelected = onBikeStationSelected
                )
            }
        )
    }
}

/**
 * Lists the stations in the bottom sheet between the given minimum and maximum heights, showing a
 * loader until there are stations to show.
 */
@Composable
fun BikeSheet(
    minHeight: Dp,
    maxHeight: Dp,
    isEnglish: Boolean,
    bikeDataState: State<BikeViewModel.BikeData?>,
    onBikeStationSelected: (station: BikeStation?) -> Unit
) {
    val bikeData = bikeDataState.value

    Column(
        modifier = Modifier.heightIn(minHeight, maxHeight),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        BikeSheetHeader()
        // A null BikeData and an empty station list both show the loader, so an empty result is
        // drawn the same way as loading.
        if (bikeData == null || bikeData.sortedStations.isEmpty()) {
            Box(contentAlignment = Alignment.Center, modifier = Modifier.testTag("sheet_loader").fillMaxSize()) {
                BusMangoLoader()
            }
        } else {
            val lazyCompatState = rememberLazyListState()
            LazyColumn(
                modifier = Modifier.testTag("bike_list").fillMaxSize().padding(top = 1.dp),
                state = lazyCompatState
            ) {
                // Rows are indexed by position in sortedStations, and a row is highlighted when
                // its index equals currentPosition, the same index the map uses to find its
                // selected station.
                items(bikeData.sortedStations.size) { position ->
                    BikeStationItemRow(
                        isEnglish = isEnglish,
                        bikeStation = bikeData.sortedStations[position],
                        isSelected = bikeData.currentPosition == position,
                        distanceMap = bikeData.distanceMap,
                        onBikeStationSelected = onBikeStationSelected
                    )
                }
            }

            // Keyed on currentPosition, so the list scrolls the selected row into view whenever
            // the selection changes; a negative position means no selection and leaves the scroll
            // where it is.
            LaunchedEffect(bikeData.currentPosition) {
                if (bikeData.currentPosition < 0) {
                    return@LaunchedEffect
                }
                lazyCompatState.scrollToItem(bikeData.currentPosition)
            }
        }
    }
}

/**
 * Draws the sheet's grab bar as a 32 by 4 dp rounded rectangle, centred with 12dp above it.
 */
@Composable
fun BikeSheetDragHandle(
    onSurfaceColor: Color
) {
    Box(
        modifier = Modifier
            .testTag("sheet_drag_handle")
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(top = 12.dp, bottom = 0.dp)
    ) {
        Canvas(
            modifier = Modifier
                .width(32.dp)
                .height(4.dp)
                .align(Alignment.Center)
        ) {
            // A 2dp corner radius is half of the 4dp height, which gives the bar fully rounded
            // ends.
            drawRoundRect(
                color = onSurfaceColor,
                cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx())
            )
        }
    }
}

/**
 * Wraps the drag handle in a square-cornered Card whose 2dp elevation sets the header apart from
 * the list; the handle uses onSurface at 20% alpha.
 */
@Composable
fun BikeSheetHeader() {
    Card(
        elevation = 2.dp,
        shape = RectangleShape
    ) {
        BikeSheetDragHandle(MaterialTheme.colors.onSurface.copy(alpha = 0.2f))
    }
}

/**
 * One list row: the occupied count in a circle on the left, the name and details in the middle,
 * and the free count on the right. A closed station shows two blank grey circles. The whole row is
 * clickable and takes a grey background when selected.
 */
@Composable
fun BikeStationItemRow(
    isEnglish: Boolean,
    bikeStation: BikeStation,
    isSelected: Boolean,
    distanceMap: ImmutableMap<Int, Int>,
    onBikeStationSelected: (station: BikeStation) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = if (isSelected) {
                Color(0xFFF5F5F5)
            } else {
                LocalBusColors.current.surface
            })
            .clickable { onBikeStationSelected(bikeStation) }
            .padding(horizontal = 12.dp)
    ) {
        if (bikeStation.isOpen) {
            BikeStationNumber(text = bikeStation.occupied.toString(), color = Color(0xFF00897B))
        } else {
            BikeStationNumber(text = "", color = Color(0xFFE0E0E0))
        }
        BikeStationItemText(isEnglish, bikeStation, distanceMap = distanceMap)
        if (bikeStation.isOpen) {
            BikeStationNumber(text = bikeStation.free.toString(), color = Color(0xFF9C27B0))
        } else {
            BikeStationNumber(text = "", color = Color(0xFFE0E0E0))
        }
    }
}

/**
 * Uses the RowScope receiver so that weight(1f) lets the text fill the space between the two 48dp
 * circles.
 */
@Composable
fun RowScope.BikeStationItemText(
    isEnglish: Boolean,
    bikeStation: BikeStation,
    distanceMap: ImmutableMap<Int, Int>
) {
    // The flag passed is the inverse of isEnglish, matching the one given to
    // LocationHelper.formatDistance below.
    val name = bikeStation.getLocalizedName(!isEnglish)
    Column(
        modifier = Modifier
            .weight(1f)
            .padding(horizontal = 6.dp)
    ) {
        // The name wraps to at most two lines and ends with an ellipsis beyond that.
        Text(
            text = name,
            style = LocalTextStyles.current.body.copy(color = Color(0xFF000000), fontSize = scaledSp(16)),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp, bottom = 8.dp),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = stringResource(R.string.bike_up_time, bikeStation.time),
                style = LocalTextStyles.current.body.copy(color = Color(0xFF9E9E9E), fontSize = scaledSp(12)),
                modifier = Modifier.padding(bottom = 12.dp)
            )

            // A station missing from distanceMap counts as 0, and any distance of 0 or less hides
            // the distance label.
            val distance = distanceMap.getOrDefault(bikeStation.stationId, 0)
            if (distance > 0) {
                Text(
                    text = stringResource(R.string.bike_distance, LocationHelper.formatDistance(distance, !isEnglish)),
                    style = LocalTextStyles.current.body.copy(color = Color(0xFF9E9E9E), fontSize = scaledSp(12)),
                    modifier = Modifier.padding(bottom = 12.dp)
                )
            }
        }
    }
}

/**
 * Draws a 48dp coloured circle, inset 8dp from the top, with the text centred in the theme's
 * surface colour; an empty string gives a plain circle.
 */
@Composable
fun BikeStationNumber(
    text: String,
    color: Color
) {
    Box(
        modifier = Modifier
            .padding(top = 8.dp)
            .width(48.dp)
            .height(48.dp)
            .clip(CircleShape)
            .background(color),
        contentAlignment = Alignment.Center
    ) {
        val style = LocalTextStyles.current.body.copy(color = LocalBusColors.current.surface, fontSize = scaledSp(18))
        Text(
            text = text,
            style = style,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Adds a settings action to the title bar; showMapOption is local remembered state that opens the
 * options dialog and is cleared again on dismiss.
 */
@Composable
fun BikeTopAppBar(
    bikeDisplayLayer: BikeMapDisplayLayer,
    bikeStationDisplay: BikeStationDisplay,
    onBikeMapDisplayLayerChanged: (BikeMapDisplayLayer) -> Unit,
    onBikeStationDisplayChanged: (BikeStationDisplay) -> Unit,
) {
    var showMapOption by remember {
        mutableStateOf(false)
    }

    BusTopAppBar(
        title = stringResource(R.string.bikesharing),
        actions = {
            IconButton(
                onClick = {
                    showMapOption = true
                }
            ) {
                Icon(Icons.Default.Settings, contentDescription = null)
            }
        }
    )

    if (showMapOption) {
        BikeMapOptionDialog(
            displayLayer = bikeDisplayLayer,
            stationDisplay = bikeStationDisplay,
            onMapDisplayLayerChanged = onBikeMapDisplayLayerChanged,
            onStationDisplayChanged = onBikeStationDisplayChanged,
            onDismiss = {
                showMapOption = false
                sendYi13nEvent("bike_sharing_display") { }
            }
        )
    }
}

/**
 * Keeps, in their original order, the stations whose coordinates fall inside the projection's
 * visible lat/lng bounds. The work runs on the Default dispatcher and suspends the caller until
 * the list is ready.
 */
private suspend fun filterByProjection(
    stations: List<BikeStation>,
    projection: Projection
) = withContext(Dispatchers.Default) {
    stations.filter {
        projection.visibleRegion.latLngBounds.contains(LatLng(it.lat, it.lon))
    }
}

/**
 * The when is used as an expression, so it must cover every BikeMapDisplayLayer value; adding a
 * new value will not compile until it is mapped to a MapType here.
 */
private fun BikeMapDisplayLayer.mapType() =
    when (this) {
        BikeMapDisplayLayer.Normal -> MapType.NORMAL
        BikeMapDisplayLayer.Hybrid -> MapType.HYBRID
        BikeMapDisplayLayer.Satellite -> MapType.SATELLITE
    }
