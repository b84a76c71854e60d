/*
 * Parses a JSON body shaped as response.links into the terms link and the privacy link. A missing
 * response or links object makes parse throw JSONException. A missing utos or privacy key leaves
 * that link as an empty string.
 */
package com.quatador.mobile.platform.phoenix.core;

import org.json.JSONException;
import org.json.JSONObject;

class LegalLinks {
    private String utosUrl;
    private String privacyUrl;

    static LegalLinks parse(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        JSONObject response = root.getJSONObject("response");
        JSONObject linksJson = response.getJSONObject("links");

        LegalLinks links = new LegalLinks();
        links.utosUrl = linksJson.optString("utos");
        links.privacyUrl = linksJson.optString("privacy");

        return links;
    }

    String getPrivacyUrl() {
        return privacyUrl;
    }

    String getUtosUrl() {
        return utosUrl;
    }
}
