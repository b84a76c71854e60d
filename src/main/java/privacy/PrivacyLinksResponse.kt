/*
 * Holds links parsed from a reply shaped as response.links. The links object holds
 * privacyDashboard and manageSellInfo objects, each with link and description, plus utos and
 * privacy strings. Only parseLinks sets the fields; utos and privacyPolicy are stored but have no
 * public getter.
 */
package privacy

import org.json.JSONException
import org.json.JSONObject

/**
 * Data model representing the response containing privacy links.
 */
class PrivacyLinksResponse {
    var privacyDashboardLink: String? = null
        private set

    var privacyDashboardDescription: String? = null
        private set

    var manageSellLink: String? = null
        private set

    var manageSellDescription: String? = null
        private set

    private var utos: String? = null

    private var privacyPolicy: String? = null

    companion object {
        private val RESPONSE = "response"
        private val LINKS = "links"
        private val PRIVACY_DASHBOARD = "privacyDashboard"
        private val MANAGE_SELL_INFO = "manageSellInfo"
        private val LINK = "link"
        private val DESCRIPTION = "description"
        private val UTOS = "utos"
        private val PRIVACY = "privacy"

        @Throws(JSONException::class)
        fun parseLinks(response: JSONObject?): PrivacyLinksResponse? {
            // A non-null reply without a "response" object throws JSONException instead of
            // returning null. A reply whose response has no "links" returns null.
            if (response != null && response
                    .getJSONObject(RESPONSE)
                    .has(LINKS)
            ) {
                val inResponse: JSONObject =
                    response.getJSONObject(RESPONSE)
                val pvResponse = PrivacyLinksResponse()
                val links: JSONObject = inResponse.getJSONObject(LINKS)
                val link = links.optJSONObject(PRIVACY_DASHBOARD)
                val info = links.optJSONObject(MANAGE_SELL_INFO)
                // optString yields an empty string for absent keys, so utos and privacyPolicy are
                // never null after parsing.
                val utos = links.optString(UTOS)
                val privacy = links.optString(PRIVACY)
                pvResponse.utos = utos
                pvResponse.privacyPolicy = privacy
                // The dashboard fields stay null when the object is absent, but become empty
                // strings when the object exists without link or description.
                if (link != null) {
                    pvResponse.privacyDashboardLink = link.optString(LINK)
                    pvResponse.privacyDashboardDescription = link.optString(DESCRIPTION)
                }
                if (info != null) {
                    pvResponse.manageSellLink = info.optString(LINK)
                    pvResponse.manageSellDescription = info.optString(DESCRIPTION)
                }

                return pvResponse
            } else {
                return null
            }
        }
    }
}
