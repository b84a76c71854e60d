/*
 * Helpers for a map-based place picker: reading the camera target, building a place label, fading
 * views, and styling markers as selected or unselected. Each marker keeps a MarkerData in its tag.
 * The setters create it through ensureMarkerData before writing, and the getters return null or
 * false when the tag is missing or of another type.
 */
package com.quatador.mobile.client.android.abu.bus.place

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.net.ConnectivityManager
import android.text.TextUtils
import android.view.View
import androidx.lifecycle.LifecycleObserver
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import app.place2.NetworkActiveObserver
import app.place2.PlaceUpdateListener
import app.res.DrawableIds

/**
 * Returns the point at the centre of the map camera.
 */
fun getTargetLatLng(c: GoogleMap): LatLng {
    return extractTarget(c)
}

fun Marker.applyThickStroke() {
    setIcon(BitmapDescriptorFactory.fromResource(DrawableIds.markerSelected))
    // A z-index of 2, against 1 in applyThinStroke, draws the selected marker above the others.
    setZIndex(2f)
}

fun createLifecycleObserver(context: Context, listener: PlaceUpdateListener): LifecycleObserver =
    NetworkActiveObserver(context, listener)

private fun extractTarget(c: GoogleMap): LatLng
      = c.cameraPosition.target

/**
 * Tries the display name, then the formatted address, then the coordinates, and returns an empty
 * string if none is present.
 */
fun getPlaceLabel(place: Place?): String {
    if (place == null) return ""

    if (!TextUtils.isEmpty(place.getDisplayName())) {
        return place.getDisplayName()!!
    }

    if (!TextUtils.isEmpty(place.getFormattedAddress())) {
        return place.getFormattedAddress()!!
    }

    // Falls back to the coordinates, longitude first.
    val latLng = place.getLocation()
    // For example lat 25.0330 and lon 121.5654 give "121.565 25.033"; no locale is passed, so the
    // separator follows the default locale.
    return latLng?.let { String.format("%.3f %.3f", it.longitude, latLng.latitude) } ?: ""

}

// Attaches an empty MarkerData when the marker has no tag yet.
fun Marker.ensureMarkerData() {
    if (tag == null) {
        tag = MarkerData(null)
    }
}

internal fun View.fadeIn(duration: Long = 200L) {
    // Stops any fade already running on the view before starting this one.
    animate()?.cancel()
    // A view that is already visible returns without animating.
    if (visibility == View.VISIBLE) return
    alpha = 0f
    visibility = View.VISIBLE
    animate()
        .alpha(1f)
        .setDuration(duration)
        .setListener(null)
        .setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                this@fadeIn.visibility = View.VISIBLE
            }
        })
}

internal fun View.fadeOut(duration: Long = 200L) {
    animate()?.cancel()
    // A view that is already gone returns at once; otherwise it fades from full alpha to zero and
    // is set to GONE at the end.
    if (visibility == View.GONE) return
    alpha = 1f
    visibility = View.VISIBLE
    animate()
        .alpha(0f)
        .setDuration(duration)
        .setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                this@fadeOut.visibility = View.GONE
            }
        })
}

fun getConnectivityManager(context : Context) : ConnectivityManager {
    // The service is looked up from the application context, not the given one.
    return context.applicationContext
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
}

/**
 * If the tag holds something other than MarkerData, the cast yields null and the flag is not
 * stored.
 */
fun Marker.setMarkerPoiFlag(isPoi: Boolean) {
    ensureMarkerData()
    (this.tag as? MarkerData)?.isPoiPlace = isPoi
}

fun Marker.isMarkerPoi(): Boolean =
    (this.tag as? MarkerData)?.isPoiPlace ?: false

fun Marker.getMarkerPlace(): Place? =
    (this.tag as? MarkerData)?.place

fun Marker.setMarkerPlace(place: Place) {
    ensureMarkerData()
    (this.tag as? MarkerData)?.place = place
}
fun Marker.applyThinStroke() {
    // Any exception from changing the icon or z-index is caught and ignored.
    try {
        setIcon(BitmapDescriptorFactory.fromResource(DrawableIds.markerDefault))
        setZIndex(1f)
    } catch (e: Exception) {
    }
}
