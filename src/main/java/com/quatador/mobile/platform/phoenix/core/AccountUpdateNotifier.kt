package com.quatador.mobile.platform.phoenix.core

import java.util.ArrayList

/**
 * An object that can be used to notify updates to the registered [AccountUpdateListener]s.
 */
internal object AccountUpdateNotifier {

    /**
     * The collection of [AccountUpdateListener].
     */
    private val listeners: MutableList<AccountUpdateListener> = ArrayList()

    @Synchronized
    fun addListener(listener: AccountUpdateListener) {
        listeners.add(listener)
    }

    /**
     * Notifies all [AccountUpdateListener] of an update to the current account.
     *
     * @param currentAccountUpdatedUserInfo user info that captures old and updated account value.
     */
    @Synchronized
    fun notifyListeners(currentAccountUpdatedUserInfo: CurrentAccountUpdatedUserInfo) {
        // Listeners run on the caller's thread while the object lock is held. A slow listener
        // therefore delays every other notification.
        listeners.forEach { it.onCurrentAccountUpdated(currentAccountUpdatedUserInfo) }
    }
}
