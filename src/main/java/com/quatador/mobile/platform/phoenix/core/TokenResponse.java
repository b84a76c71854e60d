/*
 * Parses a token endpoint JSON body into plain string fields. Malformed JSON throws JSONException
 * from the JSONObject constructor. optString returns an empty string for a missing key, so every
 * field is non-null.
 */
package com.quatador.mobile.platform.phoenix.core;

import org.json.JSONException;
import org.json.JSONObject;

class TokenResponse {

    String accessToken;
    String refreshToken;
    String idToken;
    String cookies;
    String deviceSecret;
    String tcrumb;
    /**
     * Kept as text; AccountUtils.computeExpiryTimestamp turns such a seconds value into an
     * absolute epoch-second string.
     */
    String expiresIn;
    String idTokenHint;

    static TokenResponse parse(String json) throws JSONException {
        TokenResponse tokenResponse = new TokenResponse();
        JSONObject customParams = new JSONObject(json);
        tokenResponse.accessToken = customParams.optString("access_token");
        tokenResponse.refreshToken = customParams.optString("refresh_token");
        tokenResponse.idToken = customParams.optString("id_token");
        tokenResponse.cookies = customParams.optString("cookies");
        tokenResponse.deviceSecret = customParams.optString("device_secret");
        tokenResponse.tcrumb = customParams.optString("tcrumb");
        tokenResponse.expiresIn = customParams.optString("expires_in");
        tokenResponse.idTokenHint = customParams.optString("id_token_hint");
        return tokenResponse;
    }
}
