/*
 * Semantics block that sets a control's accessibility content description to a fixed search string
 * resource, looked up through the given context on each run.
 */
package app.railway.ui

import android.content.Context
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import app.res.ResourceIds

private class SearchDescription(
    private val context: Context,
) : Function1<SemanticsPropertyReceiver, Unit> {

    override fun invoke(semantics: SemanticsPropertyReceiver) {
        val description = context.getString(ResourceIds.searchDescription)
        semantics.contentDescription = description
    }
}
