package app.place2

import app.history.LocalHistory
import app.activity.AppPreferences
import com.google.gson.reflect.TypeToken
import com.quatador.mobile.client.android.abu.bus.model.POIData
import java.lang.reflect.Type

class PoiHistoryStore : LocalHistory<POIData>() {

    override fun getStorageKey() = AppPreferences.placeSearchHistory

    override fun setStorageKey(newPreference: String) {
        AppPreferences.placeSearchHistory = newPreference
    }

    /**
     * Checks if thisItem contains query word or not. It is used to return search result
     *
     * @param thisItem item to be checked
     * @param query search query
     * @return True/False if thisItem contains query
     */
    override fun contain(thisItem: POIData, query: String) = thisItem.name.contains(query)

    /**
     * This subclass keeps the ArrayList<POIData> generic type available at runtime for Gson.
     */
    private class PoiListTypeToken : TypeToken<ArrayList<POIData>>()

    override val type: Type = PoiListTypeToken().type

    override val maxSize = 5

}
