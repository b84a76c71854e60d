/*
 * Exposes two composable lambdas that each forward to a private object's Content. The row lambda
 * renders nothing, and the column lambda stacks two TrainInput calls that differ only in iconRes
 * and onClick. No state is shared between them.
 */
package app.railway.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.res.DrawableIds

object TrainInputComposables {
    /**
     * Inside the lambda, this is the RowScope receiver, which is handed on as an ordinary
     * argument; the modifier is passed along but not applied to anything.
     */
    val rowContentLambda: @Composable RowScope.(Modifier) -> Unit =
        { modifier -> TrainInputRowLambda.Content(this, modifier) }

    val columnContentLambda: @Composable () -> Unit =
        { TrainInputColumnLambda.Content() }

    private object TrainInputRowLambda {
        @Composable
        fun Content(rowScope: RowScope, modifier: Modifier) {
            // Intentionally renders nothing.
        }
    }

    private object TrainInputColumnLambda {
        @Composable
        fun Content() {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // First variant leaves iconRes null.
                TrainInput(
                    title = "時刻查詢",
                    value = "",
                    placeholder = "content",
                    iconRes = null,
                    lines = -1,
                    onClick = TrainInputNoOpActionOne,
                )
                // Same arguments as above except for the drawable icon and its own click object.
                TrainInput(
                    title = "時刻查詢",
                    value = "",
                    placeholder = "content",
                    iconRes = DrawableIds.trainInputIcon,
                    lines = -1,
                    onClick = TrainInputNoOpActionTwo,
                )
            }
        }

        /**
         * Each callback is a singleton object implementing () -> Unit, so every recomposition
         * passes the same instance.
         */
        private object TrainInputNoOpActionOne : () -> Unit {
            override fun invoke() = Unit
        }

        private object TrainInputNoOpActionTwo : () -> Unit {
            override fun invoke() = Unit
        }
    }
}
