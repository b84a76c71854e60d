/*
 * Runs the core initialization through one lazily created shared instance, and repeated initialize
 * calls on that instance after the first return without doing anything.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Abstraction of the core initializer
 */
@RequiresApi(Build.VERSION_CODES.M)
internal class PhoenixCoreInitializer {
    private val initializer = Initializer()
    private val initialized = AtomicBoolean(false)

    fun initialize(context: Context) {
        // getAndSet sets the flag and returns its old value atomically, so only the first caller
        // reaches execute, even when calls race; the flag stays set even if execute throws.
        if (initialized.getAndSet(true)) {
            return
        }

        initializer.execute(context)
    }

    companion object {
        private var instance: PhoenixCoreInitializer? = null

        @JvmStatic
        fun getInstance() =
            instance ?: synchronized(this) {
                instance ?: PhoenixCoreInitializer().also { instance = it }
            }
    }
}
