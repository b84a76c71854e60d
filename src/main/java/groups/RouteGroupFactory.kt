package groups

import android.content.Context
import app.res.R

object RouteGroupFactory {
    /**
     * The default route group: id 0, named like the default favourites group.
     */
    fun create(context: Context): RouteGroup2 = RouteGroup2(0, context.getString(R.string.favorite_title))
}
