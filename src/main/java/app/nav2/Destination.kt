/*
 * Sealed base for navigation targets, each tagged with a private DestinationType.
 */
package app.nav2

import app.nav.Destinations.DestinationType

sealed class Destination(private val type: DestinationType)
