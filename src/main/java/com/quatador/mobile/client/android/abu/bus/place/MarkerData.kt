package com.quatador.mobile.client.android.abu.bus.place

import com.google.android.libraries.places.api.model.Place

// Stored in a map marker's tag.
internal data class MarkerData(var place: Place?, var isPoiPlace: Boolean = false)
