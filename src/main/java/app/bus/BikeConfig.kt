/*
 * Supplies a fixed 30-second refresh interval and uses the index URL as the config name.
 */
package app.bus

import app.api.ApiUrls

class BikeConfig  {

    fun getRefreshIntervalSeconds(): Int {
        return 30
    }

    fun getConfigName(): String {
        return ApiUrls.getIndexUrl()
    }
}
