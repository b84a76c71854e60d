/*
 * Defines the two search tabs, each with a fixed string key read through getKey.
 */
package com.quatador.mobile.client.android.abu.bus.search

sealed class SearchTab(private val key: String) {
    fun getKey(): String = key

    object SearchResultTab : SearchTab("search_result")
    object FavoriteRoutesTab : SearchTab("favorite_routes")
}
