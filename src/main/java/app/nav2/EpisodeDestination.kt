/*
 * Navigation target carrying episode and podcast ids, tagged DestinationType.AUDIO.
 */
package app.nav2

import app.nav.Destinations.DestinationType

class EpisodeDestination(val episodeId: String, val podcastId: String) : Destination(DestinationType.AUDIO)
