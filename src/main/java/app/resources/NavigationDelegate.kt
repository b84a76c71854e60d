/*
 * Host callbacks for opening URLs, podcasts and episodes, and for checking login asynchronously.
 */
package app.resources

interface NavigationDelegate {
    fun openUrl(url: String)
    fun openPodcast(podcastId: String ,url: String)
    fun openEpisode(podcastId: String, episodeId: String, bgColor: String, url: String)
    fun checkLogin(callback: (Boolean) -> Unit)
}
