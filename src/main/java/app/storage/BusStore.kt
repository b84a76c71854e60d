package app.storage

import android.content.Context
import app.model.LocalBus
import org.json.JSONArray
import org.json.JSONObject

/**
 * The buses kept on the device, as a JSON list of {alias, licensePlate} in the "buses"
 * preferences. Edits change the loaded list only; save writes it.
 */
class BusStore(context: Context) {

    private val prefs = context.getSharedPreferences("buses", Context.MODE_PRIVATE)

    private var buses: MutableList<LocalBus>? = null

    fun getBuses(): List<LocalBus>? = buses

    fun load() {
        val array = JSONArray(prefs.getString("buses", "[]"))
        buses = (0 until array.length()).map { index ->
            val bus = array.getJSONObject(index)
            LocalBus(bus.getString("alias"), bus.getString("licensePlate"))
        }.toMutableList()
    }

    fun save() {
        val array = JSONArray()
        buses.orEmpty().forEach { array.put(JSONObject().put("alias", it.alias).put("licensePlate", it.licensePlate)) }
        prefs.edit().putString("buses", array.toString()).apply()
    }

    fun add(bus: LocalBus) {
        if (buses == null) load()
        buses?.add(bus)
    }

    fun replaceAll(list: List<LocalBus>) {
        buses = list.toMutableList()
    }

    fun remove(licensePlate: String) {
        buses?.removeAll { it.licensePlate == licensePlate }
    }
}
