package favoriteroutes.ui

import android.os.Bundle
import app.delegates.IntBundleDelegate
import app.transit.Route

/**
 * IntBundleDelegate instance used for getting or setting group id in a Bundle.
 */
private val groupIdDelegate = IntBundleDelegate("bundle_key_group_id", -1)

/**
 * Extension property for getting or setting group id in a Bundle
 */
private var Bundle.groupId by groupIdDelegate

/**
 * Extension function to extract route group id from bundle.
 */
internal fun Bundle.extractGroupId(): Int = readGroupId()

/**
 * Extension function to extract routes from Bundle.
 */
internal fun Bundle.extractRoutes(): ArrayList<Route>? = readRoutes()

/**
 * Extension function to attach group id to the bundle.
 * This function writes the group id to the bundle using the `groupId` property.
 *
 * @param groupId The group id to be attached.
 */
internal fun Bundle.attachGroupId(groupId: Int) = writeGroupId(groupId)

/**
 * Extension function to attach route data to a bundle.
 *
 * @param routes The list of routes of type ArrayList<Route> to be attached to the bundle.
 */
internal fun Bundle.attachRoutes(routes: ArrayList<Route>) = writeRoutes(routes)

/**
 * Read the group id from the Bundle.
 *
 * @return The group id.
 */
private fun Bundle.readGroupId(): Int = groupId

/**
 * Read a list of Route objects from a Bundle.
 *
 * @return an ArrayList of Route objects or null if no objects are found
 */
@Suppress("DEPRECATION")
private fun Bundle.readRoutes(): ArrayList<Route>? =
        getParcelableArrayList("bundle_key_routes")

/**
 * Writes the given groupId to the bundle.
 *
 * @param groupId the groupId to be written
 */
private fun Bundle.writeGroupId(groupId: Int) {
    // The value is stored through IntBundleDelegate under "bundle_key_group_id", with -1 given as
    // the delegate's default.
    this.groupId = groupId
}

/**
 * Writes the given list of routes to the bundle.
 *
 * @param routes the list of routes to be written
 */
private fun Bundle.writeRoutes(routes: ArrayList<Route>) {
    // The key must match the one in readRoutes. Reading uses the untyped, deprecated
    // getParcelableArrayList, which is why that function suppresses the warning.
    putParcelableArrayList("bundle_key_routes", routes)
}
