/*
 * Hosts one Google Mobile Ads banner in a vertical layout, with an optional colored spacer above
 * it, and sizes the layout to spacer plus ad height. A caller runs load once; it builds the spacer
 * and AdView, chooses an AdSize from the scenario, wires a BannerAdListener and then calls
 * sendLoadRequest. sendLoadRequest can be called again later using the stored scenario and AdView.
 * Every request, load, failure, click and impression goes to the shared defaultMargin tracker.
 * resume, pause and destroy forward to the AdView, and after destroy further requests are silently
 * skipped.
 */
package com.quatador.mobile.client.android.abu.bus.ads

import adconfig.AdLoadError
import adconfig.AdUnitConfig
import adrequest.createAdRequestBuilder
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.annotation.ColorInt
import androidx.annotation.DimenRes
import app.api.NetworkMonitor
import app.extensions.getDimensionPx
import app.extensions.getWindowWidthDp
import app.res.DimenIds
import app.res.ValueIds
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

class AdBannerView : LinearLayout {

    /**
     * Set by the first load and never reset, so later load calls, even after destroy, do nothing.
     */
    private var initialized = false
    /**
     * Kept so sendLoadRequest can run again without arguments; while null, requests are skipped.
     */
    private var scenario: AdUnitConfig.Scenario? = null

    private var adView: AdView? = null
    /**
     * Tracker shared with every BannerAdListener this view creates.
     */
    private val defaultMargin = AdEventTracker()
    private val connectivity = NetworkMonitor.createMonitor()

    companion object {
        @DimenRes
        private val bannerHeightRes = DimenIds.adBannerSpacing
        // Exposes the spacer dimension that load uses as its default height, so callers can
        // reserve matching space.
        fun defaultHeightRes() = bannerHeightRes
    }

    /**
     * All three constructors apply the same orientation and background, whether the view is built
     * in code or inflated.
     */
    constructor(context: Context) : super(context) {
        orientation = VERTICAL
        setBackgroundColor(context.resources.getColor(ValueIds.adBannerBackground))
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        orientation = VERTICAL
        setBackgroundColor(context.resources.getColor(ValueIds.adBannerBackground))

    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        orientation = VERTICAL
        setBackgroundColor(context.resources.getColor(ValueIds.adBannerBackground))
    }

    /**
     * Width goes straight to the AdSize factories, which take it in dp; load defaults it to the
     * window width in dp.
     */
    private fun createAdSize(
        context: Context,
        scenario: AdUnitConfig.Scenario,
        width: Int,
        maxHeight: Int
    ): AdSize {
        return when (scenario.sizeType) {
            AdUnitConfig.SizeType.AnchoredAdaptiveBanner -> {
                AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, width)
            }
            AdUnitConfig.SizeType.InterscrollerAd -> {
                AdSize.getCurrentOrientationInterscrollerAdSize(context, width)
            }
            AdUnitConfig.SizeType.InlineAdaptiveBanner -> {
                // Zero or negative maxHeight means no limit, so the current-orientation inline
                // size is used; a positive value caps the inline banner's height.
                if (maxHeight <= 0) {
                    AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(context, width)
                } else {
                    AdSize.getInlineAdaptiveBannerAdSize(width, maxHeight)
                }
            }
        }
    }

    /**
     * Only the first call has any effect; later calls drop all their arguments, including the
     * listener. height is the spacer's pixel height and is also added to the layout's total
     * height.
     */
    fun load(
        height: Int = getDimensionPx(bannerHeightRes, context),
        @ColorInt bgColor: Int = Color.WHITE,
        scenario: AdUnitConfig.Scenario = AdUnitConfig.Scenario.Default,
        width: Int = context.getWindowWidthDp(),
        maxHeight: Int = 0,
        listener: ((Boolean) -> Unit)? = null
    ) {
        if (!initialized) {
            this.scenario = scenario
            // With height 0 no spacer is added, and it contributes 0 to the total height.
            if (height > 0) {
                addView(View(context).apply {
                    layoutParams = ViewGroup.LayoutParams(-1, height)
                    setBackgroundColor(bgColor)
                })
            }
            // Added after the spacer, so the ad sits below it.
            addView(AdView(context).also { adView = it })
            initialized = true
            loadAd(height, scenario, width, maxHeight, listener)
        }
    }

    private fun loadAd(
        height: Int,
        scenario: AdUnitConfig.Scenario,
        width: Int,
        maxHeight: Int,
        listener: ((Boolean) -> Unit)?
    ) {
        val adUnitId = AdUnitConfig.resolveAdUnitId(context, scenario)
        // Some sizes report a height of 0 here because it is only known after the ad loads.
        val adSize = createAdSize(context, scenario, width, maxHeight)
        val adHeight = adSize.getHeightInPixels(context)

        // A known ad height is applied now; otherwise the height is applied once the ad has loaded
        val newListener: ((Boolean) -> Unit)? = if (adHeight != 0) {
            // E.g. a 50 px ad under an 8 px spacer gives a layout height of 58 px.
            setHeight(adHeight + height)
            listener
        } else {
            { result: Boolean ->
                adView?.adSize?.getHeightInPixels(context).let {
                    // Runs on failure as well as success; if the size is still unknown, the layout
                    // shrinks to the spacer height.
                    setHeight((it ?: 0) + height)
                }
                listener?.invoke(result)
            }
        }

        adView?.apply {
            this.adUnitId = adUnitId
            // A new listener carries this scenario and unit id, so later events are reported under
            // them.
            this.adListener = BannerAdListener(
                i13nSender = defaultMargin,
                scenario = scenario,
                adUnitId = adUnitId,
                listener = newListener
            )
            this.adSize = adSize
        }
        sendLoadRequest()
    }

    /**
     * Falls back to default layout params when none have been assigned yet, so height can be set
     * before the view is attached.
     */
    private fun setHeight(height: Int) {
        layoutParams = (layoutParams ?: generateDefaultLayoutParams()).apply {
            this.height = height
        }
    }

    /**
     * Public, so a caller can request a fresh ad after load. It returns quietly if load never ran,
     * after destroy, while a load is in flight, or if no unit id or size is set.
     */
    fun sendLoadRequest() {
        val scenario = this.scenario ?: return
        val context = this.context ?: return
        val currentAdView = adView ?: return

        if (currentAdView.isLoading) {
            return
        }

        val adUnitId = currentAdView.adUnitId
        if (adUnitId.isNullOrEmpty() || currentAdView.adSize == null) {
            return
        }

        // With no connection, the NO_NETWORK error is reported as a failed result and no request
        // is made.
        if (!connectivity.isConnected()) {
            defaultMargin.onAdRequested(
                AdEventListener.AdFormat.AdmobBanner,
                scenario.psec,
                adUnitId,
                AdLoadError.NO_NETWORK.code.toString(),
                AdLoadError.NO_NETWORK.message
            )
            return
        }

        val builder: AdRequest.Builder = createAdRequestBuilder(context)
        defaultMargin.reportLoadRequest(
            adsType = AdEventListener.AdFormat.AdmobBanner,
            psec = scenario.psec,
            unitId = currentAdView.adUnitId.orEmpty()
        )

        // The load time is stamped on the listener right after the request, so onAdLoaded can
        // report how long loading took.
        currentAdView.loadAd(builder.build())
        (currentAdView.adListener as? BannerAdListener)?.setLastLoadTime(System.currentTimeMillis())
    }

    /**
     * Detaches and destroys the AdView and clears the reference, which turns sendLoadRequest,
     * resume and pause into no-ops.
     */
    fun destroy() {
        adView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.removeAllViews()
            it.destroy()
            adView = null
        }
    }

    fun resume() {
        adView?.resume()
    }

    fun pause() {
        adView?.pause()
    }

    /**
     * Turns AdMob callbacks into tracker calls under one scenario and unit id, and passes the load
     * result to the optional height/listener callback.
     */
    private class BannerAdListener(
        private val i13nSender: AdEventListener,
        private val scenario: AdUnitConfig.Scenario,
        private val adUnitId: String,
        private val listener: ((Boolean) -> Unit)? = null
    ) : AdListener() {
        /**
         * Stays 0 until sendLoadRequest stamps it.
         */
        private var lastLoadTime: Long = 0

        override fun onAdClicked() {
            i13nSender.onAdClicked(
                AdEventListener.AdFormat.AdmobBanner,
                scenario.psec,
                adUnitId
            )
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            Log.e("banner", "onAdFailedToLoad $adError")
            // The callback fires before the failure is logged, so height is updated first.
            listener?.invoke(false)

            i13nSender.onAdRequested(
                AdEventListener.AdFormat.AdmobBanner,
                scenario.psec,
                adUnitId,
                adError.code.toString(),
                adError.message
            )
        }

        override fun onAdImpression() {
            // Impressions are reported through onAdFailed, which the tracker sends as a display
            // event.
            i13nSender.onAdFailed(
                AdEventListener.AdFormat.AdmobBanner,
                scenario.psec,
                adUnitId
            )
        }

        override fun onAdLoaded() {
            listener?.invoke(true)

            // The duration is now minus the stamped request time, e.g. requested at 1000 ms and
            // loaded at 1350 ms gives 350.
            i13nSender.onAdShown(
                AdEventListener.AdFormat.AdmobBanner,
                scenario.psec,
                adUnitId,
                System.currentTimeMillis() - lastLoadTime
            )

            i13nSender.onAdLoaded(
                AdEventListener.AdFormat.AdmobBanner,
                scenario.psec,
                adUnitId
            )
        }

        fun setLastLoadTime(timeMillis: Long) {
            lastLoadTime = timeMillis
        }
    }

}
