/*
 * Navigation target holding a private podcast id, tagged DestinationType.PODCAST.
 */
package app.nav2

import app.nav.Destinations.DestinationType

class PodcastDestination(private val podcastId: String) : Destination(DestinationType.PODCAST)
