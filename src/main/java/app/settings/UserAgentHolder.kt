/*
 * Holds one user agent string in a companion object and appends it to another agent string.
 */
package app.settings

import android.text.TextUtils

class UserAgentHolder {
    companion object UserAgentCompanion {
        private var userAgent: String = ""

        /**
         * An empty original yields just the stored agent. Otherwise "A" becomes "A; " followed by
         * the stored agent.
         */
        fun appendUserAgent(originalString: String): String {
            val sb = StringBuilder()
            if (TextUtils.isEmpty(originalString)) {
                sb.append(userAgent)
            } else {
                sb.append(originalString)
                sb.append("; ")
                sb.append(userAgent)
            }
            return sb.toString()
        }

        fun getUserAgent(): String {
            return userAgent
        }

        fun setUserAgent(agent: String) {
            userAgent = agent
        }
    }
}
