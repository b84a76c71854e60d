package state

import android.content.Context
import app.res.R
import bus.ui.view.Action
import com.joanzapata.iconify.fonts.MaterialIcons

/**
 * What can be done with a tracked bus from its action dialog.
 */
enum class TrackerFunction(private val titleRes: Int, private val icon: MaterialIcons) {
    EDIT(R.string.tracker_function_edit, MaterialIcons.md_edit),
    REMOVE(R.string.tracker_function_remove, MaterialIcons.md_delete);

    fun toAction(context: Context): Action<TrackerFunction> = Action.IconAction(context.getString(titleRes), this, icon)
}
