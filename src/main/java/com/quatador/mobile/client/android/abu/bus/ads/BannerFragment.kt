/*
 * The fragment keeps its sizing flag and scenario name in its arguments; onCreateView builds and
 * loads the banner view from them, and the lifecycle callbacks resume, pause and destroy that
 * view.
 */
package com.quatador.mobile.client.android.abu.bus.ads

import adconfig.AdUnitConfig
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import app.extensions.getDimensionPx

/**
 * The banner of a screen's banner container, the fragment form of app.bus.ui.BusBannerAd: one
 * AdBannerView, with the default-height spacer above the ad when defaultSize is set.
 */
class BannerFragment : Fragment() {

    private var bannerView: AdBannerView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Throws unless arguments were set, as newInstance does; an absent or unknown scenario
        // name makes valueOf throw too.
        val args = requireArguments()
        return AdBannerView(requireContext()).apply {
            load(
                height = if (args.getBoolean(ARG_DEFAULT_SIZE)) getDimensionPx(AdBannerView.defaultHeightRes(), context) else 0,
                scenario = AdUnitConfig.Scenario.valueOf(args.getString(ARG_SCENARIO)!!)
            )
        }.also { bannerView = it }
    }

    override fun onResume() {
        super.onResume()
        bannerView?.resume()
    }

    override fun onPause() {
        // Paused and destroyed before super, the reverse of onResume's order.
        bannerView?.pause()
        super.onPause()
    }

    override fun onDestroyView() {
        bannerView?.destroy()
        // Cleared so reload and the lifecycle calls do nothing between onDestroyView and the next
        // onCreateView.
        bannerView = null
        super.onDestroyView()
    }

    fun reload() {
        bannerView?.sendLoadRequest()
    }

    companion object {
        private const val ARG_DEFAULT_SIZE = "default_size"
        private const val ARG_SCENARIO = "scenario"

        fun newInstance(defaultSize: Boolean, bannerFlag: AdUnitConfig.Scenario = AdUnitConfig.Scenario.Default) =
            BannerFragment().apply { arguments = bundleOf(ARG_DEFAULT_SIZE to defaultSize, ARG_SCENARIO to bannerFlag.name) }
    }
}
