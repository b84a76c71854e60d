/*
 * Turns each favourites state into one text block in the home-screen widget. onUpdate only starts
 * a refresh. Each later update call builds fresh RemoteViews for the widget layout and pushes them
 * to every placed instance of this provider, so all instances show the same text.
 */
package com.quatador.mobile.client.android.abu.bus.favorites.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.text.SpannableStringBuilder
import android.widget.RemoteViews
import com.quatador.mobile.client.android.abu.bus.R
import estimation.styledText
import favorites.FavoritesResult

/**
 * The favourites home-screen widget. The system starts a refresh through FavoriteProvider, which
 * hands each new state back to update.
 */
class FavoriteWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // The ids the system passes are not used; update looks up every instance itself.
        FavoriteProvider.updateFavorites(context)
    }

    companion object {
        fun update(state: FavoritesResult, context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val component = ComponentName(context, FavoriteWidgetProvider::class.java)
            val views = RemoteViews(context.packageName, R.layout.widget_favorites)
            views.setTextViewText(R.id.widget_favorites_content, content(state, context))
            manager.updateAppWidget(manager.getAppWidgetIds(component), views)
        }

        private fun content(state: FavoritesResult, context: Context): CharSequence {
            return when (state) {
                FavoritesResult.Loading -> context.getString(R.string.widget_favorites_loading)
                FavoritesResult.Updating -> context.getString(R.string.widget_favorites_updating)
                FavoritesResult.Empty -> context.getString(R.string.widget_favorites_empty)
                is FavoritesResult.ErrorState -> context.getString(R.string.widget_favorites_error)
                // Idle and Done clear the widget text.
                FavoritesResult.Idle, FavoritesResult.Done -> ""
                is FavoritesResult.FavoritesLoaded -> SpannableStringBuilder().apply {
                    state.items.forEach { item ->
                        if (isNotEmpty()) append("\n")
                        append(item.name)
                        item.stops.forEach { payload ->
                            append("\n${payload.stop.routeName}  ${payload.stop.stopName}  ")
                            // The builder keeps the spans of the styled estimate, and
                            // setTextViewText accepts the spanned text.
                            append(payload.styledText(context, false))
                        }
                    }
                }
            }
        }
    }
}
