/*
 * Holds shared composable lambdas for the place search screen: an empty RowScope lambda and a
 * column that stacks six result cells built from sample POI data. The cells cover each of the
 * three POI types (POI, stop, address) twice, once with an empty address and once with a filled
 * one, so one render shows every type and address combination side by side.
 */
package placesearch.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

import com.quatador.mobile.client.android.abu.bus.model.POIData
import com.quatador.mobile.client.android.abu.bus.place.PlaceItem

internal object PlaceSearchSingletons {
    /**
     * Draws nothing, for slots that require RowScope content but should stay empty; as a single
     * object property, the same instance is handed out every time.
     */
    val rowScopeLambda: @Composable RowScope.() -> Unit = {}

    /**
     * Top arrangement with Start alignment stacks the cells from the top-left in the order written
     * below.
     */
    val columnLambda: @Composable () -> Unit = {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // POI type with a blank address.
            resultCell(
                PlaceItem.PoiItemBase.create(
                    POIData(
                        name = "name 1",
                        address = "",
                        type = POIData.Type.TYPE_POI
                    )
                )
            )
            // Same POI name with an address, to contrast with the blank-address cell above.
            resultCell(
                PlaceItem.PoiItemBase.create(
                    POIData(
                        name = "name 1",
                        address = "address",
                        type = POIData.Type.TYPE_POI
                    )
                )
            )
            // Stop type, blank address.
            resultCell(
                PlaceItem.PoiItemBase.create(
                    POIData(
                        name = "name 1",
                        address = "",
                        type = POIData.Type.TYPE_STOP
                    )
                )
            )
            resultCell(
                PlaceItem.PoiItemBase.create(
                    POIData(
                        name = "name 1",
                        address = "address",
                        type = POIData.Type.TYPE_STOP
                    )
                )
            )
            // Address type, blank address, then filled below.
            resultCell(
                PlaceItem.PoiItemBase.create(
                    POIData(
                        name = "name 1",
                        address = "",
                        type = POIData.Type.TYPE_ADDRESS
                    )
                )
            )
            resultCell(
                PlaceItem.PoiItemBase.create(
                    POIData(
                        name = "name 1",
                        address = "address",
                        type = POIData.Type.TYPE_ADDRESS
                    )
                )
            )
        }
    }
}
