/*
 * Semantics block that sets a node's accessibility content description, so screen readers announce
 * the text that trainDescription builds from the row's train, the Context and the `detailed` flag.
 */
package app.railway.ui2

import android.content.Context
import androidx.compose.ui.semantics.contentDescription
import app.functions.OneArgFunction
import com.quatador.mobile.client.android.abu.bus.railway.TrainScheduleResultViewModel.TrainsTab.TrainData

internal class ContentDescriptionSemantics(
    private val trainData: TrainData,
    private val context: Context,
    private val detailed: Boolean,
) : OneArgFunction<androidx.compose.ui.semantics.SemanticsPropertyReceiver, Unit> {
    override operator fun invoke(semantics: androidx.compose.ui.semantics.SemanticsPropertyReceiver) {
        // The announced text depends entirely on trainDescription. `detailed` is passed through
        // unchanged.
        semantics.contentDescription = trainDescription(trainData.train, context, detailed)
    }
}
