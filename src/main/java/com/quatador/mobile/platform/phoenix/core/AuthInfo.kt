package com.quatador.mobile.platform.phoenix.core

import org.json.JSONException
import org.json.JSONObject

/**
 * Parses the account GUID from an auth_info JSON object.
 * Content example:
 *
 *  "auth_info":  {"guid":"guid","login":"user01","<...>": }
 */
internal class AuthInfo {
    var accountGuid: String? = null
        private set

    companion object {
        @JvmStatic
        @Throws(JSONException::class)
        fun fromJson(obj: JSONObject): AuthInfo {
            val info = AuthInfo()
            // Throws JSONException when auth_info or its guid is absent, so this path never leaves
            // accountGuid null.
            info.accountGuid = obj.getJSONObject("auth_info").getString("guid")
            return info
        }
    }
}
