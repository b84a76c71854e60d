/*
 * Reads authCode and state from a JWT payload. If decoding throws, both stay null, and optString
 * gives an empty string for a missing key.
 */
package com.quatador.mobile.platform.phoenix.core

import org.json.JSONObject

internal class JwtResponse(private val jwt: String) {

    val authCode: String?
    val state: String?

    companion object {}

    init {
        val jwtObj: JSONObject? = try {
            PhoenixHelper.JwtParser.decodePayload(jwt)
        } catch (e: Exception) {
            null
        }
        this.authCode = jwtObj?.optString("authCode")
        this.state = jwtObj?.optString("state")
    }

}
