// Stand-in for com.google.android.gms.ads.MobileAds of the Google Mobile Ads SDK. There is nothing
// to start, so initialization completes at once, and the request configuration has no use.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        listener.onInitializationComplete(object : InitializationStatus {})
    }

    fun setRequestConfiguration(configuration: RequestConfiguration) {}
}
