/*
 * Adapts BikeSheet into a composable value that takes ColumnScope. It fixes the first argument at
 * 48 dp and passes the other captured values through.
 */
package com.quatador.mobile.client.android.abu.bus.bike

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.quatador.mobile.client.android.transit.bus.bike.BikeModel.BikeData
import app.transit.BikeStation

class BottomSheetContent(
    private val sheetHeight: Float,
    private val isOpen: Boolean,
    private val bikeData: State<BikeData?>,
    private val onStationClick: (BikeStation) -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // bikeData goes down unread as a State holder, so this wrapper does not recompose when the
        // data changes.
        BikeSheet(
            48.dp,
            sheetHeight,
            isOpen,
            bikeData,
            onStationClick
        )
    }
}
