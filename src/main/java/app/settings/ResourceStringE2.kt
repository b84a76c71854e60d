package app.settings

import android.content.Context
import app.res.LayoutIds

/**
 * Needs layout12 to hold at least three entries, or the index throws.
 */
internal object ResourceStringE2 : (Context) -> String {
    /**
     * Gets [LayoutIds.layout12] with index `2`
     * @param context
     * The context for resource loading.
     */
    override fun invoke(context: Context): String = context
        .resources
        .getStringArray(LayoutIds.layout12)[2]
}
