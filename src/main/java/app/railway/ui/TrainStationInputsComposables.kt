/*
 * Provides two composable lambdas, each forwarding to a private object's Content. One draws the
 * station-inputs drawable as an icon. The other calls TrainStationInputs with fixed origin and
 * destination Station values and three callbacks that do nothing. Nothing is shared between the
 * two lambdas except the surrounding object.
 */
package app.railway.ui

import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import railway.Station
import app.res.DrawableIds

object TrainStationInputsComposables {
    val iconContentLambda: @Composable () -> Unit =
        { TrainStationIconLambda.Content() }

    val stationInputsContentLambda: @Composable () -> Unit =
        { TrainStationColumnLambda.Content() }

    private object TrainStationIconLambda {
        @Composable
        fun Content() {
            // A null contentDescription marks the icon as decorative, so accessibility services do
            // not announce it.
            Icon(
                painter = painterResource(id = DrawableIds.stationInputsIcon),
                contentDescription = null,
            )
        }
    }

    private object TrainStationColumnLambda {
        @Composable
        fun Content() {
            // Origin and destination share stationId, level, coordinates and directions; only
            // name differs between them.
            TrainStationInputs(
                origin = Station(
                    stationId = "stationId",
                    name = "originStation",
                    level = 1,
                    longitude = 10.0,
                    latitude = 20.0,
                    direction0 = "dir0",
                    direction1 = "dir1",
                ),
                destination = Station(
                    stationId = "stationId",
                    name = "destinationStation",
                    level = 1,
                    longitude = 10.0,
                    latitude = 20.0,
                    direction0 = "dir0",
                    direction1 = "dir1",
                ),
                onOriginClicked = TrainStationNoOpActionOne,
                onDestinationClicked = TrainStationNoOpActionTwo,
                onSwapButtonClick = TrainStationNoOpActionThree,
            )
        }

        /**
         * Each click handler is a distinct singleton object with an empty invoke, so origin,
         * destination and swap clicks all leave the passed stations unchanged.
         */
        private object TrainStationNoOpActionOne : () -> Unit {
            override fun invoke() = Unit
        }

        private object TrainStationNoOpActionTwo : () -> Unit {
            override fun invoke() = Unit
        }

        private object TrainStationNoOpActionThree : () -> Unit {
            override fun invoke() = Unit
        }
    }
}
