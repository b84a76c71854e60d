package app.settings

import android.content.Context
import app.res.LayoutIds

/**
 * Needs layout14 to hold at least two entries, or the index throws.
 */
internal object ResourceStringJ1 : (Context) -> String {
    /**
     * Gets [LayoutIds.layout14] with index `1`
     * @param context
     * The context for resource loading.
     */
    override fun invoke(context: Context): String = context
        .resources
        .getStringArray(LayoutIds.layout14)[1]
}
