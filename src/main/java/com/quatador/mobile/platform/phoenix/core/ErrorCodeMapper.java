/*
 * Turns an internal error code into an analytics code and description and adds them to a parameter
 * map. The codes -20 to -25 map in order to 1 to 6, and any other value maps to 7, "General
 * error". For example, -24 becomes error_code 5 with p_e_msg "Network error".
 */
package com.quatador.mobile.platform.phoenix.core;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Internal class used for mapping internal error codes to analytics
 * error codes.
 */
class ErrorCodeMapper {

    static Map<String, Object> addErrorInfo(@Nullable Map<String, Object> params, int error_code) {
        final String ERROR_CODE_KEY = "error_code";
        final String ERROR_DESC_KEY = "p_e_msg";

        final int ANALYTICS_INVALID_REQUEST = 1;
        final int ANALYTICS_REAUTHORIZE_USER = 2;
        final int ANALYTICS_UNAUTHORIZED_CLIENT = 3;
        final int ANALYTICS_INVALID_SCOPE = 4;
        final int ANALYTICS_NETWORK_ERROR = 5;
        final int ANALYTICS_SERVER_ERROR = 6;
        final int ANALYTICS_GENERAL_ERROR = 7;

        int analytics_error_code;
        String analytics_detail;

        if (-20 == error_code) {
            analytics_error_code = ANALYTICS_INVALID_REQUEST;
            analytics_detail = "Invalid request";
        } else if (-21 == error_code) {
            analytics_error_code = ANALYTICS_REAUTHORIZE_USER;
            analytics_detail = "Reauthorize user";
        } else if (-22 == error_code) {
            analytics_error_code = ANALYTICS_UNAUTHORIZED_CLIENT;
            analytics_detail = "Unauthorized client";
        } else if (-23 == error_code) {
            analytics_error_code = ANALYTICS_INVALID_SCOPE;
            analytics_detail = "Invalid Scope";
        } else if (-24 == error_code) {
            analytics_error_code = ANALYTICS_NETWORK_ERROR;
            analytics_detail = "Network error";
        } else if (-25 == error_code) {
            analytics_error_code = ANALYTICS_SERVER_ERROR;
            analytics_detail = "Server error";
        } else {
            analytics_error_code = ANALYTICS_GENERAL_ERROR;
            analytics_detail = "General error";
        }

        // A non-null map is changed in place and returned as the same instance, overwriting any
        // existing error_code or p_e_msg. A null map is replaced by a new HashMap holding just
        // these two entries.
        if (params != null) {
            params.put(ERROR_CODE_KEY, analytics_error_code);
            params.put(ERROR_DESC_KEY, analytics_detail);

            return params;
        } else {
            params = new HashMap<>();
            params.put(ERROR_CODE_KEY, analytics_error_code);
            params.put(ERROR_DESC_KEY, analytics_detail);
            return params;
        }
    }
}
