/*
 * Shows one place field through data binding and keeps its text and selection in PlaceViewModel.
 * Taps on the field open a search activity, and taps on the picker open a picker activity; both
 * launchers are created in onCreate, so they exist before the view can be clicked. Results come
 * back through handlePlaceSelected for a listed place or handleUserSelectMap for a raw map point.
 * Both set the text, store the selection and save it straight away, and the suppression flag is
 * cleared after every result. isInputBlocked combines that flag with empty text and is passed to
 * the picker.
 */
package app.directions2

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.internal.StabilityInferred
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import app.R
import app.extensions.launchSafely
import app.location.LocationHelper
import app.location.getAddressFromLocation
import app.promotion.binding.PlaceViewBinding
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place
import com.quatador.mobile.client.android.abu.bus.model.GossipPlace
import com.quatador.mobile.client.android.abu.bus.place.PlacePickerActivity
import com.quatador.mobile.client.android.abu.bus.place.PlaceSearchActivity

@StabilityInferred(parameters = 0)
class PlaceViewFragment : Fragment() {

    private var isPlaceSelectedFromMap = false
    private var isPlaceSelectedFromList = false
    /**
     * Set only through setSuppressed and read by isInputBlocked; every result from either launcher
     * resets it to false.
     */
    private var isSuppressed = false

    /**
     * Assigned in onCreate; reading either launcher before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var placeViewLauncher: PlaceSearchActivity.Launcher
    private lateinit var placePickerLauncher: PlacePickerActivity.Launcher

    private val viewModel: PlaceViewModel by viewModels()
    private var callbacks: PlaceViewAnalytics? = null

    /**
     * Handed to the binding once in onCreateView, so assigning a new value afterwards does not
     * reach a binding that already exists.
     */
    private var uiProps = PlaceViewUiProps()
    private val viewActions = PlaceViewActions()

    @StabilityInferred(parameters = 0)
    data class PlaceViewUiProps(
        val headerText: String = "",
        val hintText: String = ""
    )

    interface PlaceViewListener

    interface PlaceViewCallbacks {
        fun onClearClick()
        fun onPickerClick()
        fun onViewClick()
    }

    /**
     * Runs in the view lifecycle scope that the picker's map callback launches. A null geocoding
     * result becomes an empty address, and without a context both text and address stay empty
     * while the point is still stored and saved.
     */
    private suspend fun handleUserSelectMap(pt: LatLng) {
        isPlaceSelectedFromMap = true
        context?.let {

            var address = getAddressFromLocation(it, pt.longitude, pt.latitude)
                ?: ""
            setPlaceText(address)
            setPlaceSelection("", "", pt, address)
        } ?: run {
            setPlaceText("")
            setPlaceSelection("", "", pt, "")
        }
    }

    /**
     * The field shows the place name, not its address.
     */
    private fun handlePlaceSelected(place: GossipPlace) {
        isPlaceSelectedFromList = true
        setPlaceText(place.name)
        setPlaceSelection(place.id, place.name, place.latLng, place.address)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null result leaves the text, the selection and the suppression flag as they were.
        placeViewLauncher = PlaceSearchActivity.Launcher(requireActivity()) {
            if (it != null) {
                handlePlaceSelected(it)
                setSuppressed(false)
            }
        }
        // The second callback receives a bare map point; its address lookup happens inside a
        // coroutine on the view lifecycle scope.
        placePickerLauncher = PlacePickerActivity.Launcher(requireActivity(), {
            handlePlaceSelected(it)
            setSuppressed(false)
        }, {
            viewLifecycleOwner.lifecycleScope.launchSafely {
                handleUserSelectMap(it)
                setSuppressed(false)
            }
        })
    }

    override fun onResume() {
        super.onResume()

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Setting lifecycleOwner lets the layout observe the LiveData text from the view model and
        // update when it changes.
        val view = DataBindingUtil.inflate<PlaceViewBinding>(
            inflater,
            R.layout.place_view_layout,
            container,
            false
        ).also {
            it.uiProps = this.uiProps
            it.viewModel = viewModel
            it.actions = viewActions
            it.lifecycleOwner = this
        }
        return view.root
    }

    fun getPlaceData(): PlaceViewListener? {
        return null
    }

    /**
     * Returns an empty string until the text LiveData has been given a value.
     */
    fun getPlaceText(): String = viewModel.getPlaceText().value ?: ""

    /**
     * Example: when not suppressed, text "Station" gives false and empty text gives true; when
     * suppressed, the result is true whatever the text.
     */
    fun isInputBlocked(): Boolean = isSuppressed || getPlaceText().isEmpty()

    fun setPlaceText(placeText: String) {
        viewModel.setPlaceText(placeText)
    }

    fun setSuppressed(value: Boolean) {
        isSuppressed = value
    }

    fun emitSelectedPlace(
    ) {
        viewModel.savePlace()
    }

    /**
     * Every selection is saved to the store as soon as it is set, so the store always receives the
     * latest selection.
     */
    fun setPlaceSelection(placeId: String, placeName: String, latlngPt: LatLng?, address: String) {
        viewModel.setPlaceSelection(placeId, placeName, latlngPt, address)
        emitSelectedPlace()
    }

    /**
     * Bound to the layout as actions, so these handlers run from clicks on the view.
     */
    inner class PlaceViewActions : PlaceViewCallbacks {

        /**
         * Builds a Place from a copy of the current selection and passes the block flag with it,
         * so the picker opens on what is already chosen.
         */
        override fun onPickerClick() {
            callbacks?.trackPlaceClear()
            activity?.let {
                val placeData = viewModel.getPlaceData()
                val place = toPlace(placeData)
                val isInputBlocked = isInputBlocked()
                placePickerLauncher.launch(place, isInputBlocked)
                callbacks?.trackScreenView()
            }
        }

        /**
         * With a context, the selection is reset to the last known or default location with empty
         * id, name and address. Without one, the selection stays as it was. In both cases the text
         * is cleared and the current selection is saved.
         */
        override fun onClearClick() {
            callbacks?.trackPlaceSelected()
            context?.let {
                setPlaceSelection(
                    "",
                    "",
                    LocationHelper.getLastLocationOrDefault()
                        .toLatLng(),
                    ""
                )
            }
            viewModel.clearPlaceText()
            emitSelectedPlace()
            getPlaceData()
        }

        override fun onViewClick() {
            callbacks?.trackPlaceSearch()
            context?.let {
                placeViewLauncher.launch(LocationHelper.getLastLocationOrDefault().toLatLng())
            }
        }
    }

    companion object {
        /**
         * Empty or null fields are skipped. Example: PlaceData with id "", name "Park", address ""
         * and a point builds a Place with that location and display name "Park", and no id or
         * address.
         */
        fun toPlace(placeData: PlaceData): Place {
            return if (placeData.placeLocation != null) {
                val builder = Place.builder().setLocation(placeData.placeLocation)
                if (!TextUtils.isEmpty(placeData.placeId)) {
                    builder.setId(placeData.placeId)
                }
                if (!TextUtils.isEmpty(placeData.placeName)) {
                    builder.setDisplayName(placeData.placeName)

                }
                if (!TextUtils.isEmpty(placeData.placeAddress)) {
                    builder.setFormattedAddress(placeData.placeAddress)
                }
                builder.build()
            } else {
                // Without a stored location, fall back to the last known location
                Place.builder().setLocation(LocationHelper.getLastLocationOrDefault().toLatLng())
                    .build()
            }
        }
    }


}
