/*
 * Immutable cached sign-in record holding a guid, an ID token, a device secret and two flags that
 * default to true. Equality and hashing use all five fields, so two records match only when every
 * field matches.
 */
package com.quatador.mobile.platform.phoenix.core

class CachedAccount(private val guid: String, private val idToken: String, private val deviceSecret: String, private val deviceSessionValid: Boolean = true, private val autoLoggedIn: Boolean = true) {
    fun isAutoLoggedIn(): Boolean = autoLoggedIn
    fun getDeviceSecret(): String = deviceSecret
    fun isDeviceSessionValid(): Boolean = deviceSessionValid
    fun getGuid(): String = guid
    fun getIdToken(): String = idToken

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CachedAccount) return false

        if (guid != other.guid) return false
        if (idToken != other.idToken) return false
        if (deviceSecret != other.deviceSecret) return false
        if (deviceSessionValid != other.deviceSessionValid) return false
        if (autoLoggedIn != other.autoLoggedIn) return false

        return true
    }

    /**
     * Uses the usual 31-multiplier fold, with each boolean adding 1 or 0. For example, a valid
     * session with autoLoggedIn false adds 1 in the fourth step and then 0 in the last.
     */
    override fun hashCode(): Int {
        var result = guid.hashCode()
        result = 31 * result + idToken.hashCode()
        result = 31 * result + deviceSecret.hashCode()
        result = 31 * result + (if (deviceSessionValid) 1 else 0)
        result = 31 * result + (if (autoLoggedIn) 1 else 0)
        return result
    }

    /**
     * Prints every field in plain text, including the ID token and the device secret.
     */
    override fun toString(): String {
        return "CachedAccount(" +
                "guid=$guid, " +
                "idToken=$idToken, " +
                "deviceSecret=$deviceSecret, " +
                "deviceSessionValidState=$deviceSessionValid, " +
                "autoLoggedIn=$autoLoggedIn)"
    }
}
