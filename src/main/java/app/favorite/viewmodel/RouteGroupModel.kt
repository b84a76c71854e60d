/*
 * Holds a route group's numeric id and display name.
 */
package app.favorite.viewmodel

data class RouteGroupModel(
        val groupId: Int,
        val groupName: String
)
