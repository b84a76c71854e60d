/*
 * Stores three fields of a server JSON config in PrivacyPrefs and reads two of them back.
 * applyConfig writes the do-not-sell text, the dashboard link text and the agent-auth flag. The
 * getters read them back with empty-string and false defaults.
 */
package privacy

import android.content.Context
import org.json.JSONObject

object PrivacyConfig {

    @JvmStatic
    fun isAgentAuthEnabled(context: Context): Boolean {
        return PrivacyPrefs.getBoolean(context, "enable_agent_auth", false)
    }

    fun privacyDashboardLinkText(context: Context): String {
        return PrivacyPrefs.getString(context, "privacy_dashboard_link_text", "").toString()
    }

    fun applyConfig(context: Context?, config: JSONObject) {
        saveConfig(context, config)
    }

    private fun saveConfig(context: Context?, config: JSONObject) {
        // With a null context nothing is stored and the previous values stay.
        context ?: return
        // org.json optString returns an empty string for a missing key, so a config without a link
        // text overwrites any stored text with empty.
        PrivacyPrefs.setString(
            context,
            "do_not_sell_link_text",
            config.optString("do_not_sell_link_text")
        )

        PrivacyPrefs.setString(
            context,
            "privacy_dashboard_link_text",
            config.optString("privacy_dashboard_link_text")
        )

        // A missing or non-boolean flag stores false, which switches agent auth off.
        PrivacyPrefs.setBoolean(
            context,
            "enable_agent_auth",
            config.optBoolean("enable_agent_auth", false)
        )
    }
}
