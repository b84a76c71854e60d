package com.quatador.mobile.platform.phoenix.core

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import concurrency.ThreadPoolExecutorSingleton
import threading.MainThreadExecutor

/**
 * Watches the whole app coming to the foreground: each time, the active accounts whose
 * credentials expire soon are refreshed in the background.
 */
internal class ApplicationObserver(private val application: Application) : DefaultLifecycleObserver {

    override fun onStart(owner: LifecycleOwner) {
        val authManager = AuthManagerImpl.getInstance(application) as AuthManagerImpl
        ThreadPoolExecutorSingleton.getInstance().execute {
            authManager.initAccountsForApplication(application, authManager.activeAccountsWithSession)
        }
    }

    /**
     * Lifecycle observers are added on the main thread, so this may return before registration.
     */
    fun register() {
        MainThreadExecutor.post { ProcessLifecycleOwner.get().lifecycle.addObserver(this) }
    }
}
