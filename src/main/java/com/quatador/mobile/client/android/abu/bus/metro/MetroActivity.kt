/*
 * Builds the metro screen in code, stacking a toolbar, the city tabs, MetroTab and a container
 * that takes the remaining height. The chosen city lives in SettingsHelper.metroCity. A caller's
 * city extra overwrites it first, and both the tab selection and the first map come from that
 * stored value. showCity swaps in an SvgMetroFragment and routes MetroTab's selections to it.
 * Caller coordinates apply only to the first map shown.
 */
package com.quatador.mobile.client.android.abu.bus.metro

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import app.activity2.BaseActivity
import app.settings.SettingsHelper
import com.google.android.material.color.MaterialColors
import com.google.android.material.tabs.TabLayout
import com.quatador.mobile.client.android.abu.bus.metro.ui.MetroTab
import constants.METRO_CITY_AKLRT
import constants.METRO_CITY_DHL
import constants.METRO_CITY_KHC
import constants.METRO_CITY_KLRT
import constants.METRO_CITY_TCC
import constants.METRO_CITY_TPC
import res.R

/**
 * The metro maps: a tab per city (the last one chosen, or the caller's), its SVG map with the fare
 * and time choices, centred on the station nearest the caller's stop or the user.
 */
class MetroActivity : BaseActivity() {

    private lateinit var metroTab: MetroTab
    private val settings by lazy { SettingsHelper(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val cityTabs = TabLayout(this).apply { tabMode = TabLayout.MODE_AUTO }
        metroTab = MetroTab(this).apply { tabMode = TabLayout.MODE_AUTO }
        val container = FrameLayout(this).apply { id = View.generateViewId() }
        // The dark action bar overlay gives light toolbar text over the primary colour set on the
        // next line.
        val toolbar = Toolbar(ContextThemeWrapper(this, R.style.ThemeOverlay_MaterialComponents_Dark_ActionBar))
        toolbar.setBackgroundColor(MaterialColors.getColor(toolbar, com.google.android.material.R.attr.colorPrimary))
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(toolbar)
            addView(cityTabs)
            addView(metroTab)
            // A height of 0 with weight 1 lets the container fill whatever the three bars leave.
            addView(container, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val names = resources.getStringArray(R.array.metro_city_names)
        // The extra is written before the tabs are built, so the caller's city is preselected and
        // also remembered for later openings.
        intent.getStringExtra(EXTRA_CITY)?.let { settings.metroCity = it }
        CITIES.forEachIndexed { index, city ->
            cityTabs.addTab(cityTabs.newTab().setText(names[index]), city == settings.metroCity)
        }
        cityTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // The tab position indexes CITIES, which is why CITIES must follow the order of
                // the names array.
                settings.metroCity = CITIES[tab.position]
                showCity(container.id, SvgMetroFragment.create(CITIES[tab.position]))
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // A stored value that matches none of CITIES falls back to METRO_CITY_TPC.
        val city = CITIES.firstOrNull { it == settings.metroCity } ?: METRO_CITY_TPC
        showCity(
            container.id,
            if (intent.hasExtra(EXTRA_LON)) {
                // Latitude falls back to 0.0 only if longitude was sent without it, and the second
                // start always sends both.
                SvgMetroFragment.create(city, intent.getDoubleExtra(EXTRA_LON, 0.0), intent.getDoubleExtra(EXTRA_LAT, 0.0))
            } else {
                SvgMetroFragment.create(city)
            }
        )
    }

    private fun showCity(containerId: Int, fragment: BaseCityFragment) {
        // commitNow completes the replace before init and the wiring below, instead of on a later
        // main-loop pass.
        supportFragmentManager.beginTransaction().replace(containerId, fragment).commitNow()
        fragment.init(metroTab)
        // Reassigning drops the previous fragment's handler, so MetroTab selections reach only the
        // city on screen.
        metroTab.onSelected = fragment::onSelectedIndex
    }

    companion object {
        private const val EXTRA_LON = "lon"
        private const val EXTRA_LAT = "lat"
        private const val EXTRA_CITY = "city"
        /** In the order of R.array.metro_city_names. */
        private val CITIES = listOf(METRO_CITY_TPC, METRO_CITY_DHL, METRO_CITY_AKLRT, METRO_CITY_TCC, METRO_CITY_KHC, METRO_CITY_KLRT)

        /**
         * Opens at the stored city without centring on any station.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, MetroActivity::class.java))
        }

        /** Opens the given city's map centred on the station nearest the given stop. */
        fun start(context: Context, lon: Double, lat: Double, city: String) {
            context.startActivity(
                Intent(context, MetroActivity::class.java).putExtra(EXTRA_LON, lon).putExtra(EXTRA_LAT, lat).putExtra(EXTRA_CITY, city)
            )
        }
    }
}
