/*
 * Network settings; PodcastSdk passes the user agent to the HTTP client factory.
 */
package app.resources

data class NetworkConfig(
    val userAgent: String,
    val host: String,
    val nameSpace: String,
    val followApiNameSpace: String = "utility",
)
