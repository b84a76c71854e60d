/*
 * A single-method callback, usable as a lambda, that NetworkActiveObserver calls when the network
 * becomes active.
 */
package app.place2

fun interface PlaceUpdateListener {
    fun refresh()
}
