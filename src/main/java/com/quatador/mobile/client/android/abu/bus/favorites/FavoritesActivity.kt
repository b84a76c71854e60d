package com.quatador.mobile.client.android.abu.bus.favorites

import groups.FavoriteGroup

class FavoritesActivity {

    /**
     * One favourite stop group as the favourites screens show it.
     */
    data class FavoriteStop(val title: String, val group: FavoriteGroup)
}
