/*
 * Adds a bucket header to an OkHttp header builder when the default shared preferences hold a
 * non-empty string under the key named by R.string.headers_bucket. It always returns the built
 * Headers.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import android.preference.PreferenceManager
import okhttp3.Headers

class DebugBucketHeaders {

    companion object {

        @JvmStatic
        fun addBucketHeader(context: Context,  builder: Headers.Builder): Headers {
            val bucket = PreferenceManager
                                    .getDefaultSharedPreferences(context)
                                    .getString(context.getString(R.string.headers_bucket), "")

            if (!bucket.isNullOrEmpty()) {
                builder.add("bucket", bucket)
            }
            return builder.build()
        }
    }
}
