/*
 * Starts a Uri builder preset with the configured namespace and a fixed version query parameter.
 */
package network

import android.net.Uri
import app.resources.PodcastSdk

object ApiUriBuilder {

    @JvmStatic
    fun createBuilder(): Uri.Builder {
        return Uri.Builder().appendQueryParameter("namespace", PodcastSdk.config.apiConfig.namespace)
            .appendQueryParameter("version", "v1")
    }
}
