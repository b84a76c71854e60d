/*
 * Host delegate initialized with a Context; PodcastConfig holds it as accountDelegate.
 */
package app.resources

import android.content.Context

interface ShareDelegate {

    fun initialize(context: Context)
}
