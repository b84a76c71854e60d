/*
 * Shows a city's metro map in a MetroView from a pair of files, plus a bottom bar for the station
 * the user taps, which opens a web sheet. The create() factories store the city, optional stop
 * coordinates and tab visibility in arguments. onCreate turns the coordinates into
 * busStopLocation, and onViewCreated asks the view model to load the map and observes the file
 * pair. onStationFilesReady loads the files once the view is laid out, places the user, centers
 * the map, then reveals it and hides the loader. Display type picks from the tab go through
 * onSelectedIndex into the config and view, and are saved in onPause.
 */
package com.quatador.mobile.client.android.abu.bus.metro

import analytics.AnalyticsEvent
import analytics.LogKey
import analytics.LogSource
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import app.api.ApiUrls
import com.google.android.gms.maps.model.LatLng
import com.weltevio.bustracker.widgets.MetroView
import com.quatador.mobile.client.android.abu.bus.metro.ui.MetroTab
import com.quatador.mobile.client.android.abu.bus.ui.BusMangoLoader
import app.delegates.DoubleBundleDelegate
import app.delegates.IntBundleDelegate
import app.delegates.StringBundleDelegate
import app.location.LocationHelper
import res.R
import app.settings.AppSettings
import app.settings.SettingsHelper
import app.extensions.sendYi13nEvent
import app.extensions.sendScreenEvent
import app.transit.StationRecord
import app.metro.MetroMapViewModel
import constants.METRO_CITY_AKLRT
import constants.METRO_CITY_DHL
import constants.METRO_CITY_KHC
import constants.METRO_CITY_KLRT
import constants.METRO_CITY_TCC
import views.lazyView
import java.io.File

class SvgMetroFragment : BaseCityFragment {

    /**
     * Bundle extension properties backed by delegates, where -1.0 marks an absent coordinate.
     * onCreate requires both coordinates to differ from it.
     */
    private var Bundle.longitude: Double by DoubleBundleDelegate("bundle_key_longitude", -1.0)
    private var Bundle.latitude: Double by DoubleBundleDelegate("bundle_key_latitude", -1.0)
    private var Bundle.city: String by StringBundleDelegate("bundle_key_city", "")
    private var Bundle.tabVisibility: Int by IntBundleDelegate("bundle_key_tab_visibility", View.VISIBLE)
    /**
     * Set only in onCreate, and only when both coordinates were supplied. When it is null,
     * moveMapTo centers on the user's station instead of a stop.
     */
    private var busStopLocation: Location? = null
    /**
     * Built on first access and needs a context, so it must not be read before the fragment is
     * attached. Its display type is read from saved settings for the city and written back in
     * onPause.
     */
    private val stationInfoModel: MetroCityConfig by lazy { MetroCityConfig.createConfig(getCity().orEmpty(), SettingsHelper(requireContext()).getMetroDisplayTypeV2(getCity().orEmpty())) }
    private val metroView: MetroView by lazyView(R.id.metro_view)
    private val loader: BusMangoLoader by lazyView(R.id.loader)
    private val textBottom: TextView by lazyView(R.id.text_bottom)
    /**
     * Route type attached to every analytics event that sendEvent sends.
     */
    private val routeType = LogSource.MRTRoute
    private val routeViewModel: MetroMapViewModel by viewModels()

    /**
     * The system uses the no-arg constructor when it recreates a fragment, so anything that must
     * survive recreation is kept in arguments.
     */
    constructor() : super()

    constructor(city: String) : super(city)

    companion object {
        fun create(city: String, longitude: Double, latitude: Double, tabVisibility: Int = View.VISIBLE): SvgMetroFragment {
            return SvgMetroFragment(city).apply {
                arguments = Bundle().also { bundle ->
                    bundle.city = city
                    bundle.latitude = latitude
                    bundle.longitude = longitude
                    bundle.tabVisibility = tabVisibility
                }
            }
        }

        // Stores no coordinates, so the delegates return -1.0 and busStopLocation stays null.
        fun create(city: String, tabVisibility: Int = View.VISIBLE): SvgMetroFragment {
            return SvgMetroFragment(city).apply {
                arguments = Bundle().also { bundle ->
                    bundle.city = city
                    bundle.tabVisibility = tabVisibility
                }
            }
        }
    }

    override fun init(metroTab: MetroTab) {
        // Uses VISIBLE when there are no arguments, then binds the config so the tab reflects its
        // display types.
        metroTab.setVisibility(arguments?.tabVisibility ?: View.VISIBLE)
        metroTab.bind(stationInfoModel)
    }

    fun updateUserLocation(userLocation: Location) {
        // Calls made before the view exists are dropped, not queued. After drawing the user, the
        // map centers on the stop, or on the user's station when there is no stop.
        if (isViewCreated()) {
            showUserLocation(userLocation)
            moveMapTo(busStopLocation)
        }
    }

    fun updateLocationWithoutPermission() {
        if (isViewCreated()) {
            // The Location is built from metroView's user station or the city default. The
            // provider string is only a label.
            val latLng = getUserLatLng()
            val fakeLocation = Location("NoLocationPermission").apply {
                latitude = latLng.latitude
                longitude = latLng.longitude
            }
            updateUserLocation(fakeLocation)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val longitude = arguments?.longitude ?: -1.0
        val latitude = arguments?.latitude ?: -1.0
        // For example, a fragment made by the second create() reads -1.0 for both, so no stop
        // location is made.
        if (longitude != -1.0 && latitude != -1.0) {
            busStopLocation = Location("busStopLocation").also {
                it.longitude = longitude
                it.latitude = latitude
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_svg_metro, container, false)
    }

    override fun onPause() {
        super.onPause()
        metroView.pause()
        // Saving here lets the next lazy creation of the config restore the same display type.
        SettingsHelper(requireContext()).saveMetroDisplayType(stationInfoModel)
    }

    override fun onResume() {
        super.onResume()
        metroView.resume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val settingHelper = SettingsHelper(requireContext())
        // Kept invisible until onStationFilesReady has loaded the map files.
        metroView.setAlpha(0f)
        // The listener can deliver null, which bindStationInfo ignores.
        metroView.setListener { bindStationInfo(settingHelper, it) }
        textBottom.setOnClickListener(::showStationInfo)
        // Stays hidden until a station is bound.
        textBottom.setVisibility(View.GONE)
        val city = arguments?.city
        // The delegate never returns null, so this is null only when arguments are missing.
        if (city != null) {
            routeViewModel.loadMetroMap(city)
        }
        // Observing with the view lifecycle removes the observer when the view is destroyed.
        routeViewModel.mapLiveData.observe(viewLifecycleOwner, ::onStationFilesReady)
    }

    override fun onSelectedIndex(index: Int) {
        if (isViewCreated()) {
            stationInfoModel.selectIndex(index)
            val selectedType = stationInfoModel.selectedType.code
            // A negative code leaves the map and analytics unchanged.
            if (selectedType >= 0) {
                metroView.setDisplayType(selectedType)
                with(stationInfoModel.displayPayload) {
                    sendEventWithParam(eventName, displayType)
                }
            }
        }
    }

    private fun isViewCreated(): Boolean {
        // Requires a view and a view lifecycle in at least CREATED.
        return view != null && viewLifecycleOwnerLiveData.value?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.CREATED) == true
    }

    private fun sendEvent(event: String, params: HashMap<String, String>?) {
        // Empty event names are dropped. Any params are merged into the event context.
        if (event.isEmpty()) {
            return
        }
        sendYi13nEvent(event) {
            rtype(routeType)
            params?.also { injectContext(it.toMap()) }
        }
    }

    private fun sendEventWithParam(event: String, param: String) {
        // Both the name and the value must be non-empty, or nothing is sent.
        if (event.isEmpty() || param.isEmpty()) {
            return
        }
        sendEvent(event, hashMapOf(LogKey.DISPLAY.key to param))
    }

    private fun sendSimpleEvent(event: String) {
        if (event.isEmpty()) {
            return
        }
        sendEvent(event, null)
    }

    private fun getUserLatLng(): LatLng = metroView.getUserStationLatLng() ?: getDefaultLatLng()

    // Falls back to a fixed position for the current city when no station is known.
    private fun getDefaultLatLng(): LatLng {
        // Keyed by the config's city. Any value not listed falls to TaipeiCity.
        return when (stationInfoModel.city) {
            METRO_CITY_KHC -> {
                LocationHelper.KaohsiungStation
            }
            METRO_CITY_DHL -> {
                LocationHelper.TaoYuan
            }
            METRO_CITY_TCC -> {
                LocationHelper.TaiChung
            }
            METRO_CITY_KLRT -> {
                LocationHelper.KaoXiong
            }
            METRO_CITY_AKLRT -> {
                LocationHelper.NewTaipei
            }
            else -> {
                LocationHelper.TaipeiCity
            }
        }
    }

    private fun bindStationInfo(settingHelper: SettingsHelper, it: StationRecord?) {
        val context = context
        // The context is null when the fragment is detached, and then nothing is bound.
        if (it == null || context == null) {
            return
        }
        textBottom.applyStationBackground(it, settingHelper)
        textBottom.applyStationText(it)
        val anim = AnimationUtils.loadAnimation(context, R.anim.station_info_in)
        textBottom.startAnimation(anim)
        // The record is kept in the tag so showStationInfo can read it back on click.
        textBottom.setTag(it)
        textBottom.setVisibility(View.VISIBLE)
    }

    private fun showStationInfo(requestedView: View) {
        // A click before any station is bound finds no StationRecord in the tag and returns.
        val it = requestedView.tag as? StationRecord ?: return

        // The event name comes from the config, so an empty stationCode sends nothing.
        sendSimpleEvent(stationInfoModel.stationCode)
        val stationName = if (AppSettings.isChineseLocale()) {
            it.nameZh
        } else {
            it.nameEn
        }
        // The URL uses the config's city and the station sid, and the title follows the locale, as
        // in applyStationText.
        val stationUrl = ApiUrls.getMetroUrl(stationInfoModel.city, it.sid)
        StationWebSheet.newInstance(stationUrl, stationName).show(parentFragmentManager, null)
        sendScreenEvent(AnalyticsEvent.MRTStationInfo) {
            pageType(LogSource.MRTStationInfo)
        }
    }

    // Loads the map once the view has been laid out, waiting for the next layout if needed.
    private fun onStationFilesReady(it: Pair<File, File>) {
        // The block suspends until the lifecycle is RESUMED, so loading waits while the fragment
        // is paused.
        lifecycleScope.launchWhenResumed {
            // Read once, before the branch, so the deferred layout path uses this value even if
            // the location changes later.
            val location = LocationHelper.lastLocation
            // Loads now only when the view is laid out with no pending layout, since loading
            // before layout is deferred. Otherwise it waits for the next layout change.
            if (ViewCompat.isLaidOut(metroView) && !metroView.isLayoutRequested) {
                metroView.loadFiles(it.first, it.second)
                metroView.setDisplayType(stationInfoModel.selectedType.code)
                // The user marker is drawn only when there is no stop. With a stop, the map
                // centers on it, and with none, moveMapTo(null) uses the user's station.
                if (location != null) {
                    if (busStopLocation == null) {
                        showUserLocation(location)
                    }
                    moveMapTo(busStopLocation)
                } else {
                    // Without a fix and without permission, a fallback position is used. With
                    // permission but no fix, nothing is positioned here.
                    if (!LocationHelper.hasLocationPermission(metroView.context)) {
                        updateLocationWithoutPermission()
                    }
                }
                metroView.setAlpha(1f)
                loader.setVisibility(View.GONE)
            } else {
                metroView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(view: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        // The listener removes itself first, so this delivery loads the files only
                        // once.
                        metroView.removeOnLayoutChangeListener(this)
                        metroView.loadFiles(it.first, it.second)
                        metroView.setDisplayType(stationInfoModel.selectedType.code)
                        if (location != null) {
                            if (busStopLocation == null) {
                                showUserLocation(location)
                            }
                            moveMapTo(busStopLocation)
                        } else {
                            if (!LocationHelper.hasLocationPermission(metroView.context)) {
                                updateLocationWithoutPermission()
                            }
                        }
                        metroView.setAlpha(1f)
                        loader.setVisibility(View.GONE)
                    }
                })
            }
        }
    }

    private fun moveMapTo(location: Location?) {
        // Null uses the user's station or the city default. Otherwise metroView looks up a station
        // position for the coordinates, longitude first, and a null result means no move.
        val latLng = if (location == null) {
            getUserLatLng()
        } else {
            metroView.findStationLatLng(location.longitude, location.latitude)
        }
        latLng?.also { metroView.moveTo(it.longitude, it.latitude) }
    }

    private fun showUserLocation(location: Location) {
        metroView.setUserLocation(location.longitude, location.latitude)
    }

    private fun TextView.applyStationBackground(station: StationRecord, settingHelper: SettingsHelper) {
        val background: ColorDrawable
        // Inactive stations are disabled and get the disabled color. Because a disabled view does
        // not perform clicks, showStationInfo is not reached for them.
        if (station.isInactive) {
            isEnabled = false
            background = ColorDrawable(ContextCompat.getColor(requireContext(), R.color.station_disabled_background))
        } else {
            isEnabled = true
            background = ColorDrawable(settingHelper.appColorLightValue)
        }
        setBackground(background)
    }

    private fun TextView.applyStationText(station: StationRecord) {
        setText(if (AppSettings.isChineseLocale()) {
            station.nameZh
        } else {
            station.nameEn
        })
        // Active stations get a trailing arrow drawable and inactive ones get none, while the
        // enabled state is set in applyStationBackground.
        if (station.isInactive) {
            setTextColor(ContextCompat.getColor(context, R.color.station_disabled_text))
            setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        } else {
            setTextColor(ContextCompat.getColor(context, R.color.station_text))
            setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_station_info_arrow, 0)
        }
    }
}
