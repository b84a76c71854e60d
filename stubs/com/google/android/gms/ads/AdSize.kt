// Stand-in for com.google.android.gms.ads.AdSize of the Google Mobile Ads SDK. Only the anchored
// banner has a height before loading (the standard 50dp); the interscroller and inline adaptive
// sizes have 0, as their height is known only once an ad has loaded.
package com.google.android.gms.ads

import android.content.Context
import kotlin.math.roundToInt

class AdSize private constructor(private val heightDp: Int) {

    fun getHeightInPixels(context: Context): Int =
        (heightDp * context.resources.displayMetrics.density).roundToInt()

    companion object {
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(50)

        fun getCurrentOrientationInterscrollerAdSize(context: Context, width: Int) = AdSize(0)

        fun getCurrentOrientationInlineAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(0)

        fun getInlineAdaptiveBannerAdSize(width: Int, maxHeight: Int) = AdSize(0)
    }
}
