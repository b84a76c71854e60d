/*
 * Shows an empty or error state inside one ComposeView. A StateBuilder collects an image, texts
 * and a button action, and its show() makes that builder the shown state and makes the view
 * visible. The composition reads shown, so each new value recomposes EmptyViewContent, and null
 * draws nothing. clear() sets the state back to null and hides the view. EmptyState.fromError maps
 * a throwable to one of two sets of resource ids.
 */
package com.quatador.mobile.client.android.abu.bus.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import app.bus.theme.BusTheme
import app.extensions.isAuthFailure
import bus.ui.view.DialogResIds
import bus.ui.view.ListItemResIds

/**
 * The empty or error state of a screen, drawn by [EmptyViewContent]. Nothing is drawn until a
 * state is shown.
 */
class BusEmptyView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * A state given by resource ids, for the composable [BusEmptyView].
     */
    data class EmptyState(
        @DrawableRes val imageRes: Int,
        @StringRes val titleRes: Int,
        @StringRes val subtitleRes: Int,
        @StringRes val buttonTextRes: Int? = null,
        private val loginRequired: Boolean = false
    ) {
        /**
         * The constructor keeps loginRequired private, so callers read it through this method;
         * fromError sets it to true only for an auth failure.
         */
        fun isLoginRequired() = loginRequired

        companion object {
            // The same choice as showError: only an auth failure offers a button, to log in again.
            fun fromError(throwable: Throwable) = if (isAuthFailure(throwable)) {
                EmptyState(
                    ListItemResIds.firstResId,
                    ListItemResIds.secondResId,
                    ListItemResIds.thirdResId,
                    ListItemResIds.fourthResId,
                    true
                )
            } else {
                EmptyState(DialogResIds.firstResId, DialogResIds.secondResId, DialogResIds.thirdResId)
            }
        }
    }

    /**
     * It is an inner class, so show() can write the enclosing view's shown state and visibility.
     * build() returns the builder itself, so a built state can still be shown later.
     */
    inner class StateBuilder {
        @DrawableRes
        internal var imageRes = app.res.DrawableIds.emptyImage
        internal var title = ""
        internal var subtitle = ""
        internal var buttonText = ""
        internal var onButtonClick: (() -> Unit)? = null

        fun image(@DrawableRes res: Int) = apply { imageRes = res }
        fun title(text: String) = apply { title = text }
        fun subtitle(text: String) = apply { subtitle = text }
        fun buttonText(text: String) = apply { buttonText = text }
        fun onButtonClick(action: () -> Unit) = apply { onButtonClick = action }
        fun build() = this

        fun show() {
            // The builder itself becomes the state. Its fields are plain vars, not Compose state,
            // so changes made after show() are not observed until show() is called again.
            shown.value = this
            visibility = VISIBLE
        }
    }

    private val shown = mutableStateOf<StateBuilder?>(null)

    init {
        addView(ComposeView(context).apply {
            setContent {
                BusTheme {
                    // Reading shown.value here subscribes the composition, so show() and clear()
                    // redraw it; a null value leaves the view blank.
                    shown.value?.let {
                        EmptyViewContent(
                            imageRes = it.imageRes,
                            title = it.title,
                            subtitle = it.subtitle,
                            buttonText = it.buttonText,
                            onButtonClick = it.onButtonClick
                        )
                    }
                }
            }
        })
    }

    fun stateBuilder() = StateBuilder()

    /**
     * Drops the shown state and hides the view.
     */
    fun clear() {
        shown.value = null
        visibility = GONE
    }
}
