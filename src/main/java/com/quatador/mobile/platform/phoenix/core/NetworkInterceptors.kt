package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import android.net.TrafficStats
import okhttp3.Interceptor

internal object NetworkInterceptors {
    /**
     * Tags the sockets of every request with [tag], so TrafficStats counts the SDK's traffic
     * apart from the app's.
     */
    @JvmStatic
    fun createInterceptor(context: Context, tag: Int): Interceptor = Interceptor { chain ->
        TrafficStats.setThreadStatsTag(tag)
        chain.proceed(chain.request())
    }
}
