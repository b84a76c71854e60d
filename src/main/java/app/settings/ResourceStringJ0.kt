package app.settings

import android.content.Context
import app.res.LayoutIds

/**
 * Read on every call, so it follows the current locale and configuration.
 */
internal object ResourceStringJ0 : (Context) -> String {
    /**
     * Gets [LayoutIds.layout14] with index `0`
     * @param context
     * The context for resource loading.
     */
    override fun invoke(context: Context): String = context
        .resources
        .getStringArray(LayoutIds.layout14)[0]
}
