// Stand-in for com.google.android.gms.ads.AdView of the Google Mobile Ads SDK. It shows nothing and
// asks no server: every load is answered at once with a "no fill" failure.
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var adSize: AdSize? = null

    /** A load finishes within loadAd, so none is ever in progress. */
    val isLoading: Boolean = false

    fun loadAd(request: AdRequest) {
        // 3 is the SDK's ERROR_CODE_NO_FILL.
        adListener?.onAdFailedToLoad(LoadAdError(3, "No fill."))
    }

    fun destroy() {}

    fun resume() {}

    fun pause() {}
}
