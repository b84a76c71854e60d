/*
 * Adds a nullable LatLng property to Bundle, stored through a parcelable delegate under one fixed
 * key.
 */
package app.place2

import android.os.Bundle
import app.delegates.ParcelableBundleDelegate
import com.google.android.gms.maps.model.LatLng

private val locationDelegate = ParcelableBundleDelegate<LatLng>("bundle_key_location")

var Bundle.location: LatLng? by locationDelegate
