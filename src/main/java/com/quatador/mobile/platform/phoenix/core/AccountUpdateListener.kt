package com.quatador.mobile.platform.phoenix.core

/**
 * An interface of a listener that can be used to receive updates when the current account changes.
 */
interface AccountUpdateListener {
    /**
     * Callback triggered when the current account changes.
     *
     * @param userInfo the [CurrentAccountUpdatedUserInfo] this is being called for.
     */
    fun onCurrentAccountUpdated(userInfo: CurrentAccountUpdatedUserInfo)
}
