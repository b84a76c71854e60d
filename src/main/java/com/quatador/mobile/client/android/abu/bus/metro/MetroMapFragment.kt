/*
 * Shows a city's static metro map in a zoomable image and, only when the city equals labelSeven(),
 * a floating button that opens a timetable page. onCreateView binds the views. onViewCreated then
 * looks up the metro system for the city argument from BaseCityFragment, sets zoom and padding,
 * and loads the map. Once layout is done, the map gets extra bottom padding so the button does not
 * cover it.
 */
package com.quatador.mobile.client.android.abu.bus.metro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import app.extensions.*
import app.location.labelSeven
import app.settings.ImageLoadConfig

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity
import com.quatador.mobile.client.android.abu.bus.metro.ui.MetroTab
import com.quatador.mobile.client.android.abu.bus.ui.BusMangoLoader
import com.quatador.mobile.client.android.abu.bus.ui.view.ZoomImageView

import analytics.LogKey
import analytics.LogSource

/**
 * 捷運路線圖頁
 */
class MetroMapFragment : BaseCityFragment {

    /**
     * Computed on the first isMetroCity call and then cached, so it reflects the city argument as
     * it was at that moment.
     */
    private val metroCityCheck by lazy {
        labelSeven() == getCity()
    }

    private lateinit var ivStaticMetroMap: ZoomImageView
    private lateinit var loader: BusMangoLoader
    private lateinit var ctaButton: FloatingActionButton

    private val minScale = 2.5f
    private val maxScale = 4f

    companion object {
        fun newInstance(city: String) = MetroMapFragment(city)
    }

    constructor(city: String ) : super(city)
    constructor() : super()

    override fun hideTab(metroTab: MetroTab) {
        metroTab.visibility = View.GONE
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_metro_map, container, false)
        ivStaticMetroMap = root.findViewById(R.id.map_view)
        loader = root.findViewById(R.id.loader)
        ctaButton = root.findViewById(R.id.fab)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Null when there is no city argument or no metro system for it; then the image is never
        // configured, nothing loads and the loader stays visible.
        val metro = getCity()?.let { MetroSystem.getMetroByCityName(it) }
        val verticalPadding = if (isMetroCity()) getVerticalPadding() else 0f
        metro?.let {
            ivStaticMetroMap.viewMode = ZoomImageView.ViewMode.ASPECT_SCALE
            ivStaticMetroMap.setScales(1f, minScale)
            ivStaticMetroMap.setYPadding(verticalPadding)
            ivStaticMetroMap.maxScale = maxScale
            loadMap(mapUrl = it.mapUrl())
        }

        if (!isMetroCity()) {
            ctaButton.visibility = View.GONE
        } else {
            // The button's height is only known after layout; the isAdded guard skips the work if
            // the fragment was detached before the callback ran.
            ctaButton.doOnGlobalLayout {
                if (!isAdded) {
                    return@doOnGlobalLayout
                }

                // Keep the bottom of the map clear of the floating button
                val ctaTopPadding = (ctaButton.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
                // Example: a 48 px bottom margin, a 168 px button and 16 dp at density 3 (48 px)
                // give 264 px of extra padding.
                ivStaticMetroMap.setExtraYPadding(ctaTopPadding + ctaButton.height + dpToPx(base = 16))
            }

            ctaButton.setOnClickListener(this::onTimetableClick)
        }
    }

    override fun onSelectedIndex(selectedIndex: Int) {

    }

    /**
     * Doubles the dimension plus 8 dp: with the dimension at 36 px and 8 dp at 24 px, the result
     * is (36 + 24) * 2 = 120 px; 0 when no context is attached.
     */
    private fun getVerticalPadding(): Float {
        return context?.run {
            (getDimensionPx(dimenId = R.dimen.dimen12, context = this).toFloat() + dpToPx(base = 8)) * 2
        } ?: 0f
    }

    private fun isMetroCity() = metroCityCheck

    private fun loadMap(mapUrl: String) {
        // The loader is hidden only on success, so after a load error it keeps showing.
        ivStaticMetroMap.loadUrl(mapUrl, ImageLoadConfig(keepOriginalSize = true)) { _, throwable ->
            if (throwable == null) {
                loader.visibility = View.GONE
            }
        }
    }

    /**
     * Opens the timetable inside the app's browser and logs the tap with the route source and a
     * timetable display extra.
     */
    private fun onTimetableClick(view: View) {
        BrowserActivity.start(requireActivity(), url = "https://www.tymetro.com.tw/tymetro-new/tw/_pages/travel-guide/timetable-search.php", isExternal = false)
        sendYi13nEvent("mrt_tymetro") {
            source(LogSource.MRTRoute)
            extras {
                put(LogKey.DISPLAY, "timetable")
            }
        }
    }
}
