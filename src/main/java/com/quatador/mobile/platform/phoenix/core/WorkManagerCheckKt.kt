package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import androidx.work.WorkManager

/**
 * WorkManager.getInstance throws IllegalStateException before initialization, so this call serves
 * as the probe.
 */
fun isWorkManagerAvailable(context: Context): Boolean {
    return try {
        WorkManager.getInstance(context)
        true // Success, WorkManager is available
    } catch (e: IllegalStateException) {
        false // WorkManager is not initialized
    }
}
