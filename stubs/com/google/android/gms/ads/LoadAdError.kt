// Stand-in for com.google.android.gms.ads.LoadAdError of the Google Mobile Ads SDK.
package com.google.android.gms.ads

class LoadAdError(val code: Int, val message: String)
