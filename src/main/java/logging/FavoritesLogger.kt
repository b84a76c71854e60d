package logging

import android.content.Context
import android.util.Log

/**
 * Debug trace of the favourites widget's refreshes.
 */
object FavoritesLogger {
    fun log(context: Context, message: String) {
        Log.d("FavoritesWidget", "${context.packageName}: $message")
    }
}
