package adrequest

import android.content.Context
import com.google.android.gms.ads.AdRequest

/**
 * The builder of every banner ad request.
 */
fun createAdRequestBuilder(context: Context): AdRequest.Builder = AdRequest.Builder()
