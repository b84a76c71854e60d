/*
 * Navigation target with no arguments, tagged with DestinationType.DISCOVER.
 */
package app.nav2

import app.nav.Destinations.DestinationType

class DiscoverDestination : Destination(DestinationType.DISCOVER)
