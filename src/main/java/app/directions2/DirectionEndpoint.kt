/*
 * Pairs each route endpoint with a preferences group and key prefix.
 */
package app.directions2

enum class DirectionEndpoint(val group: String, val param: String) {
    DirectionSource("directions", "src"),
    DirectionDestination("directions", "dst")
}
