// Stand-in for com.google.android.gms.ads.AdRequest of the Google Mobile Ads SDK: a request
// carries nothing, since the stand-in AdView never asks a server.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
