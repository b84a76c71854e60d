/*
 * Navigation target with no arguments, tagged with DestinationType.SEARCH.
 */
package app.nav2

import app.nav.Destinations.DestinationType

class SearchDestination : Destination(DestinationType.SEARCH)
