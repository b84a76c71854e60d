package com.quatador.mobile.platform.phoenix.core

/**
 * A data class that converts old and updated account values to a single user info object.
 */
data class CurrentAccountUpdatedUserInfo(
    val oldCurrentAccount: String?,
    val newCurrentAccount: String?
)
