package app.settings

import android.content.Context
import android.graphics.Typeface
import android.util.SparseArray
import androidx.annotation.FontRes
import androidx.core.content.res.ResourcesCompat

/**
 * Keep an in-memory cache of font resources.
 */
class FontCache {

    /**
     * Shared by every caller for the process lifetime. Entries are keyed by font resource id and
     * never evicted.
     */
    companion object {
        private val typefaces = SparseArray<Typeface?>()

        /**
         * Get a loaded font resource either from the cache or by loading a new instance.
         *
         * @param context   Context required for looking up the font.
         * @param id        Font resource ID to load
         * @return A [android.graphics.Typeface] of the specified font from the cache,
         * or a loaded instance that was freshly added to the cache.
         */
        @JvmStatic
        fun getTypeface(context: Context, @FontRes id: Int): Typeface {
            var typeface = typefaces[id]
            // A null entry is looked up again, so a font that failed to load is retried on the
            // next call.
            if (typeface == null) {
                typeface = ResourcesCompat.getFont(context, id)
                typefaces[id] = typeface
            }
            // Throws if ResourcesCompat could not load the font.
            return typeface!!
        }
    }
}
