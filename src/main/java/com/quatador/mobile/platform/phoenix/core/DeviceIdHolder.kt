/*
 * Base64-encodes the id from PhoenixUtils.DeviceInfo.getDeviceId once, with NO_WRAP so there are
 * no line breaks, and caches it in deviceID, so every later call returns that same encoded value
 * without generating it again.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import android.util.Base64

object DeviceIdHolder {

    lateinit var deviceID: String

    @JvmStatic
    fun getDeviceId(context: Context): String {

        if (!::deviceID.isInitialized) {
            val generatedId: String = PhoenixUtils.DeviceInfo.getDeviceId(context.applicationContext)

            val encodedDeviceId =
                Base64.encodeToString(generatedId.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            deviceID = encodedDeviceId
        }
        return deviceID
    }
}
