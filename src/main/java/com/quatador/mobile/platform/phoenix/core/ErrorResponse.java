/*
 * Parses a JSON error body. parse returns null for empty input, invalid JSON or a body with no
 * error key, and getError then exposes the error string.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

class ErrorResponse {
    private String error;
    private String errorDescription;

    static ErrorResponse parse(String responseString) {

        if (TextUtils.isEmpty(responseString)) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(responseString);
            ErrorResponse errorResponse = new ErrorResponse();
            errorResponse.error = jsonObject.getString("error");
            // error_description is optional and becomes an empty string when absent.
            errorResponse.errorDescription = jsonObject.optString("error_description");
            return errorResponse;

        } catch (JSONException e) {
            PhoenixUtils.Logger.logDebug("ErrorResponse", "Parsing error response failed");
            return null;
        }
    }

    String getError() {
        return error;
    }
}
