// Stand-in for com.google.android.gms.ads.initialization.InitializationStatus of the Google Mobile
// Ads SDK: the app never reads it.
package com.google.android.gms.ads.initialization

interface InitializationStatus
