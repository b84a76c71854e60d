package app.settings

import android.content.Context
import app.res.LayoutIds

/**
 * Needs layout15 to hold at least two entries, or the index throws.
 */
internal object ResourceStringD1 : (Context) -> String {
    /**
     * Gets [LayoutIds.layout15] with index `1`
     * @param context
     * The context for resource loading.
     */
    override fun invoke(context: Context): String = context
        .resources
        .getStringArray(LayoutIds.layout15)[1]
}
