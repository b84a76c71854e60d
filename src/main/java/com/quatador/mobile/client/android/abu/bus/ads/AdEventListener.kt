/*
 * Contract for reporting ad lifecycle events. Every callback receives the ad format, an optional
 * bucket id and the slot id; shown events also carry latency, and requested events carry a request
 * id and response.
 */
package com.quatador.mobile.client.android.abu.bus.ads

interface AdEventListener {

    enum class AdFormat {
        AdmobNative, AdmobBanner
    }

    enum class AdEventType(val value: String) {
        Show("show"), Filled("filled"), Failed("failed")
    }

    fun onAdShown(adView: AdFormat, bucketId: String?, slotId: String, latencyMs: Long)

    fun onAdClicked(adView: AdFormat, bucketId: String?, slotId: String)

    fun onAdRequested(adView: AdFormat, bucketId: String?, slotId: String, requestId: String, response: String)

    fun onAdLoaded(adView: AdFormat, bucketId: String?, slotId: String)

    fun onAdFailed(adView: AdFormat, bucketId: String?, slotId: String)
}
