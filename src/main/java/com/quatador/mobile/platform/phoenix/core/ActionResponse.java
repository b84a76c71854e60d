/*
 * Turns a JSON reply into an action name plus an optional path, both read from the nested
 * "response" object. Callers read the values through the two getters after parse.
 */
package com.quatador.mobile.platform.phoenix.core;

import org.json.JSONException;
import org.json.JSONObject;

class ActionResponse {
    private String action;
    private String path;

    /**
     * Returns null for null input. A missing "response" object or "action" string throws
     * JSONException, while a missing "responseData" leaves the path null.
     */
    static ActionResponse parse(final String json) throws JSONException {
        if(json == null) {
            return null;
        }
        JSONObject tokenJson = new JSONObject(json);
        JSONObject actionJson = tokenJson.getJSONObject("response");
        ActionResponse result = new ActionResponse();

        result.action = actionJson.getString("action");
        if (actionJson.has("responseData")) {
            result.path = actionJson.getJSONObject("responseData").getString("path");
        }

        return result;
    }

    String getAction() {
        return action;
    }

    String getPath() {
        return path;
    }
}
