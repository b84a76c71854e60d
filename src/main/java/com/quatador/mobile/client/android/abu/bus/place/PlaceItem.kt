/*
 * Wraps POIData records in a sealed hierarchy so each kind of entry in a place list can supply its
 * own icon and subtitle. The factory in PoiItemBase maps each POIData.Type to Address, POI or
 * Stop; the three subclasses differ only in their drawable id, and getDisplayAddress picks
 * subtitle text by which subclass the item is at runtime.
 */
package com.quatador.mobile.client.android.abu.bus.place

import android.content.Context
import com.quatador.mobile.client.android.abu.bus.model.POIData
import app.res.DrawableIds
import app.res.ResourceIds

sealed class PlaceItem {
    abstract class PoiItemBase(val poiData: POIData) : PlaceItem() {
        companion object {
            fun create(poiData: POIData): PoiItemBase {
                // Used as a returned expression, this when must cover every type, so a new
                // POIData.Type needs a branch here before it compiles.
                return when (poiData.type) {
                    POIData.Type.TYPE_STOP -> Stop(poiData)
                    POIData.Type.TYPE_ADDRESS -> Address(poiData)
                    POIData.Type.TYPE_POI -> POI(poiData)
                }
            }
        }

        val name: String = poiData.name

        abstract val layoutRes: Int

        fun getDisplayAddress(context: Context): String {
            // Address gives an empty subtitle, POI its own stored address and Stop a fixed
            // localized string; else covers any other subclass.
            val address = when (this) {
                is Address -> ""
                is POI -> poiData.address
                is Stop -> context.getString(ResourceIds.stopSubtitle)
                else -> ""
            }
            return address
        }
    }

    data class Address(val thePOI: POIData) : PoiItemBase(thePOI) {
        override val layoutRes: Int = DrawableIds.placeIcon
    }

    data class POI(val thePOI: POIData) : PoiItemBase(thePOI) {
        override val layoutRes: Int = DrawableIds.placeIcon
    }

    data class Stop(val thePOI: POIData) : PoiItemBase(thePOI) {
        override val layoutRes: Int = DrawableIds.stopIcon
    }
}
