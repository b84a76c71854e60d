// Stand-in for com.google.android.gms.ads.RequestConfiguration of the Google Mobile Ads SDK. It
// holds nothing, as the stand-in AdView requests nothing.
package com.google.android.gms.ads

class RequestConfiguration private constructor() {
    class Builder {
        fun setTestDeviceIds(testDeviceIds: List<String>): Builder = this

        fun build(): RequestConfiguration = RequestConfiguration()
    }
}
