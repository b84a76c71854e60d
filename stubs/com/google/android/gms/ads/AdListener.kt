// Stand-in for com.google.android.gms.ads.AdListener of the Google Mobile Ads SDK, whose served
// artifact lacks the members the app calls. Only the callbacks that the app overrides.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdClicked() {}

    open fun onAdFailedToLoad(adError: LoadAdError) {}

    open fun onAdImpression() {}

    open fun onAdLoaded() {}
}
