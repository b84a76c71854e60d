package app.directions2

import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng
import kotlinx.parcelize.Parcelize

/** The place that the map picker opens on: its name and point (null: none set). */
@Parcelize
data class PickerPlace(val name: String, val latLng: LatLng?) : Parcelable {
    companion object {
        fun from(placeData: PlaceData) = PickerPlace(
            placeData.placeName,
            placeData.placeLocation?.takeIf { placeData.latitude != 10000.0 && placeData.longitude != 10000.0 }
        )
    }
}
