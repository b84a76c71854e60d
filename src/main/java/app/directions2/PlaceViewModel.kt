/*
 * Holds the current place selection and the displayed text for PlaceViewFragment. The selection is
 * replaced whole on each set, handed out as a copy, and written to PlaceStore only when savePlace
 * is called.
 */
package app.directions2

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.android.gms.maps.model.LatLng

@StabilityInferred(parameters = 0)
class PlaceViewModel(
    private val repository: PlaceStore = PlaceStore()
) : ViewModel() {

    private var placeData: PlaceData = PlaceData()
    private val placeText = MutableLiveData<String>()
    private val placeTextLive: LiveData<String> = placeText

    fun getPlaceData() = placeData.copy()
    fun getPlaceText() = placeTextLive

    fun setPlaceSelection(placeId: String, placeName: String, placeLatLng: LatLng?, address: String) {
        // PlaceData takes the address before the point, so the order here differs from the
        // parameter list.
        placeData = PlaceData(placeId, placeName, address, placeLatLng)
    }

    fun setPlaceText(newValue: String) {
        // Example: "  Main St " is stored as "Main St"; setting value directly means this must run
        // on the main thread.
        placeText.value = newValue.trim()
    }

    fun clearPlaceText() = setPlaceText("")

    fun savePlace() = repository.save(placeData)
}
