package com.quatador.mobile.client.android.abu.bus.ui.search

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import app.bus.theme.BusTheme

/**
 * The header above a search list: a title and, for a clickable action, an icon and text that
 * report the action's id. Drawn by the composable [SearchActionLayout]; nothing is drawn until an
 * action is shown.
 */
class SearchActionLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    sealed class SearchActionData {
        @get:StringRes
        abstract val stringTitle: Int

        data class PlainActionData(@StringRes override val stringTitle: Int) : SearchActionData()

        data class ClickableActionData(
            @StringRes override val stringTitle: Int,
            @StringRes val stringDescription: Int,
            @DrawableRes val drawableId: Int,
            val id: Int
        ) : SearchActionData()
    }

    private val shown = mutableStateOf<Pair<SearchActionData, ((id: Int) -> Unit)?>?>(null)

    init {
        addView(ComposeView(context).apply {
            setContent {
                BusTheme {
                    shown.value?.let { (searchAction, onSearchAction) ->
                        SearchActionLayout(searchAction = searchAction, onSearchAction = onSearchAction)
                    }
                }
            }
        })
    }

    fun showAction(searchAction: SearchActionData, onSearchAction: ((id: Int) -> Unit)? = null) {
        shown.value = searchAction to onSearchAction
    }
}
