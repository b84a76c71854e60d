/*
 * Turns ad lifecycle callbacks into named analytics events sent with sendYi13nEvent. Each public
 * method first drops calls whose psec is null or empty. The ad format picks both the event-name
 * prefix and the log source. Shown, requested and loaded share sendEvent, which emits one result
 * event told apart by its PSUBSEC type. Click, display and load-request events carry only psec,
 * unit id and, when one resolves, a bucket id.
 */
package com.quatador.mobile.client.android.abu.bus.ads

import adconfig.AdBucketResolver
import app.extensions.sendYi13nEvent
import analytics.LogExtraKey
import analytics.LogKey
import analytics.LogSource

class AdEventTracker : AdEventListener {

    private val nativeAdsKind: LogSource = LogSource.NativeADs
    private val bannerAdsKind: LogSource = LogSource.BannerADs

    /**
     * Returns an empty string when the resolver finds nothing, and callers then leave the
     * bucket_id key out.
     */
    private fun buildBucketId(adsType: AdEventListener.AdFormat, psec: String): String {
        val isNative = adsType == AdEventListener.AdFormat.AdmobNative
        return AdBucketResolver.resolve(psec, isNative)?.id?.toString().orEmpty()
    }

    private fun resolveSlot(adsType: AdEventListener.AdFormat): LogSource =
        when (adsType) {
            AdEventListener.AdFormat.AdmobNative -> nativeAdsKind
            AdEventListener.AdFormat.AdmobBanner -> bannerAdsKind
        }

    /**
     * Both banner and native results use one event name per format. The type, duration and error
     * fields tell the outcome apart, and -1 marks a missing duration.
     */
    private fun sendEvent(
        adsType: AdEventListener.AdFormat,
        psec: String,
        unitId: String,
        type: AdEventListener.AdEventType,
        duration: Long,
        errorCode: String,
        errorMessage: String
    ) {
        val eventName = when (adsType) {
            AdEventListener.AdFormat.AdmobNative -> "native_ad_result"
            AdEventListener.AdFormat.AdmobBanner -> "banner_ad_result"
        }

        sendYi13nEvent(eventName) {
            source(resolveSlot(adsType))
            extras {
                put(LogExtraKey.PSEC, psec)
                put(LogExtraKey.PSUBSEC, type.value)
                put(LogExtraKey.PSTAID, unitId)
                put(LogKey.DURATION, duration.toString())
                put(LogExtraKey.ERROR_CODE, errorCode)
                put(LogExtraKey.ERROR_DESC, errorMessage)
                // bucket_id is added only when a non-empty id resolves.
                buildBucketId(adsType, psec)
                    .ifEmpty { null }
                    ?.let { put("bucket_id", it) }
            }
        }
    }

    /**
     * Reported as Filled with the measured load duration.
     */
    override fun onAdShown(
        adsType: AdEventListener.AdFormat,
        psec: String?,
        unitId: String,
        duration: Long
    ) {
        if (psec.isNullOrEmpty()) return

        sendEvent(
            adsType = adsType,
            psec = psec,
            unitId = unitId,
            type = AdEventListener.AdEventType.Filled,
            duration = duration,
            errorCode = "",
            errorMessage = ""
        )
    }

    /**
     * A click event carries no duration or error fields.
     */
    override fun onAdClicked(
        adsType: AdEventListener.AdFormat,
        psec: String?,
        unitId: String
    ) {
        if (psec.isNullOrEmpty()) return

        val eventName = when (adsType) {
            AdEventListener.AdFormat.AdmobNative -> "native_ad_click"
            AdEventListener.AdFormat.AdmobBanner -> "banner_ad_click"
        }

        sendYi13nEvent(eventName) {
            source(resolveSlot(adsType))
            extras {
                put(LogExtraKey.PSEC, psec)
                put(LogExtraKey.PSTAID, unitId)
                buildBucketId(adsType, psec)
                    .ifEmpty { null }
                    ?.let { put("bucket_id", it) }
            }

        }
    }

    /**
     * Always reported as a Failed result with the given code and message, both for load errors and
     * for the banner's no-network case.
     */
    override fun onAdRequested(
        adsType: AdEventListener.AdFormat,
        psec: String?,
        unitId: String,
        errorCode: String,
        errorMessage: String
    ) {
        if (psec.isNullOrEmpty()) return

        sendEvent(
            adsType = adsType,
            psec = psec,
            unitId = unitId,
            type = AdEventListener.AdEventType.Failed,
            duration = -1L,
            errorCode = errorCode,
            errorMessage = errorMessage
        )
    }

    /**
     * Reported as a Show result with no duration or error.
     */
    override fun onAdLoaded(
        adsType: AdEventListener.AdFormat,
        psec: String?,
        unitId: String
    ) {
        if (psec.isNullOrEmpty()) return

        sendEvent(
            adsType = adsType,
            psec = psec,
            unitId = unitId,
            type = AdEventListener.AdEventType.Show,
            duration = -1L,
            errorCode = "",
            errorMessage = ""
        )
    }

    /**
     * Sends the display event, which the banner uses for impressions.
     */
    override fun onAdFailed(
        adsType: AdEventListener.AdFormat,
        psec: String?,
        unitId: String
    ) {
        if (psec.isNullOrEmpty()) return

        val eventName = when (adsType) {
            AdEventListener.AdFormat.AdmobNative -> "native_ad_display"
            AdEventListener.AdFormat.AdmobBanner -> "banner_ad_display"
        }

        sendYi13nEvent(eventName) {
            source(resolveSlot(adsType))
            extras {
                put(LogExtraKey.PSEC, psec)
                put(LogExtraKey.PSTAID, unitId)
                buildBucketId(adsType, psec)
                    .ifEmpty { null }
                    ?.let { put("bucket_id", it) }
            }

        }
    }

    /**
     * Not part of AdEventListener, so callers need an AdEventTracker reference to use it, as the
     * banner holds.
     */
    fun reportLoadRequest(
        adsType: AdEventListener.AdFormat,
        psec: String?,
        unitId: String
    ) {
        if (psec.isNullOrEmpty()) return

        val eventName = when (adsType) {
            AdEventListener.AdFormat.AdmobNative -> "native_ad_load_request"
            AdEventListener.AdFormat.AdmobBanner -> "banner_ad_load_request"
        }

        sendYi13nEvent(eventName) {
            source(resolveSlot(adsType))
            extras {
                put(LogExtraKey.PSEC, psec)
                put(LogExtraKey.PSTAID, unitId)
                buildBucketId(adsType, psec)
                    .ifEmpty { null }
                    ?.let { put("bucket_id", it) }
            }

        }
    }

}
