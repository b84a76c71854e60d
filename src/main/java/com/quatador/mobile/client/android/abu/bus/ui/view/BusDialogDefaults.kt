/*
 * Builds dialog variants on top of BusDialog, each with its own result type: a Boolean confirm
 * dialog, a Boolean? text dialog, an Int? single-choice radio list and an Int? plain option list.
 * Each variant passes BusDialog a content lambda that receives four controls (dismiss,
 * titleElevation, buttonEnabler and updateState) and calls updateState to set the value the
 * positive button will report. The two private classes draw the list bodies. A pick in either list
 * is reported either through updateState as the pending result or through dismiss as an immediate
 * answer.
 */
package com.quatador.mobile.client.android.abu.bus.ui.view

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import bus.ui.view.BusRadioButtonList
import bus.ui.view.CompoundButtonConfig
import bus.ui.view.LazyColumnConfig
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import app.bus.theme.LocalBusColors as localBusColors

// Rows of a plain text list; a click on a row reports that row's index.
private class LazyColumnContent(
    private val list: ImmutableList<String>,
    private val onClick: (Int) -> Unit
) {
    /**
     * Keys rows by position rather than by text, so repeated strings still get distinct keys.
     */
    operator fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.itemsIndexed(
            items = list,
            key = { index, _ -> index }) { index, item ->
            val onItemClick = remember(onClick, index) { { onClick(index) } }
            // The clickable modifier comes before fillMaxWidth and padding, so the whole padded,
            // full-width row responds to a tap, not just the glyphs.
            Text(
                text = item,
                modifier = Modifier
                    .clickable(onClick = onItemClick)
                    .fillMaxWidth()
                    .padding(horizontal = horizontalPadding, vertical = 16.dp),
                color = localBusColors.current.listItemTextColor,
                fontSize = 14.sp
            )
        }
    }
}

// Radio button list; a selection updates the state, then notifies the listeners.
private class DialogContent(
    private val scrollState: LazyListState,
    private val title: String,
    private val subtitle: String,
    private val items: ImmutableList<String>,
    private val onSelect: (Int) -> Unit,
    private val notifySecondary: Boolean,
    private val onSecondarySelect: (Int) -> Unit,
    private val selectedIndexState: MutableState<Int>
) {
    @Composable
    operator fun invoke() {
        // The list draws its selection from selectedIndexState.value, so writing that state is
        // what moves the checked radio button.
        BusRadioButtonList(
            LazyColumnConfig(
                scrollState = scrollState,
                contentPadding = getButtonPadding(title, subtitle),
            ),
            CompoundButtonConfig(verticalPadding),
            items.toImmutableList(),
            selectedIndexState.value,
            remember(onSelect, notifySecondary, onSecondarySelect) {
                {
                    // The state is written first, so both callbacks below read the new index and
                    // the list recomposes with it checked.
                    selectedIndexState.value = it
                    onSelect(selectedIndexState.value)
                    // In singleChoiceDialog, onSecondarySelect is dismiss, so this line reports
                    // the pick immediately when dismissOnSelect is set.
                    if (notifySecondary) onSecondarySelect(selectedIndexState.value)
                }
            })
    }
}

object BusDialogDefaults {
    val elevation = 24.dp

    /**
     * A scrolling text; while it is scrolled away from its start, [titleElevation] raises the
     * title.
     */
    @Composable
    fun dialogTextBody(text: String, titleElevation: ((Boolean) -> Unit)?) {
        // The scroll position is remembered across recompositions of this body.
        val scrollState = rememberScrollState()
        // This runs on every composition of the body, passing true whenever the text is not at its
        // start.
        titleElevation?.invoke(!IsScrolledToStart(scrollState)())
        Box(modifier = Modifier.padding(horizontal = horizontalPadding)) {
            ScrollableTextContent(text, scrollState)
        }
    }

    /**
     * Shows [body] and then [contentWithTitleBodyAndCancel], or, without it, confirms with true.
     * The negative button, back and a tap outside report false. Each dismiss flag says whether
     * the dialog hides itself after that answer.
     */
    @Composable
    fun confirmDialog(
        title: String,
        negativeActionText: String = stringResource(android.R.string.cancel),
        body: String,
        dismissOnClickOnPositiveAction: Boolean = true,
        positiveActionText: String,
        onConfirm: (Boolean) -> Unit,
        dismissOnClickOnNegativeAction: Boolean = true,
        contentWithTitleBodyAndCancel: (@Composable ColumnScope.(
            dismiss: (Boolean) -> Unit,
            titleElevation: (Boolean) -> Unit,
            buttonEnabler: (Boolean, Boolean) -> Unit,
            updateState: (Boolean) -> Unit
        ) -> Unit)? = null
    ) {
        // Once set to false, nothing here resets it, so the dialog stays gone while this call site
        // stays in composition. For example, with dismissOnClickOnPositiveAction false, a positive
        // tap leaves it true but still calls onConfirm(true).
        var shown by remember { mutableStateOf(true) }
        if (!shown) return
        // The choice to hide is made before onConfirm runs.
        BusDialog<Boolean>(
            title, positiveActionText, negativeActionText, false,
            onDismiss = { confirmed ->
                if (if (confirmed) dismissOnClickOnPositiveAction else dismissOnClickOnNegativeAction) shown = false
                onConfirm(confirmed)
            }
        ) { dismiss, titleElevation, buttonEnabler, updateState ->
            dialogTextBody(body, titleElevation)
            // With custom content, that content must call updateState itself, or the positive
            // button has no true result set here.
            if (contentWithTitleBodyAndCancel != null) {
                contentWithTitleBodyAndCancel(dismiss, titleElevation, buttonEnabler, updateState)
            } else {
                // Called on every composition of the body, so the pending result is always true.
                updateState(true)
            }
        }
    }

    /**
     * The positive button reports true; the negative button, back and a tap outside report null.
     */
    @Composable
    fun textDialog(
        title: String,
        message: String = "",
        positiveButtonText: String = stringResource(android.R.string.ok),
        negativeButtonText: String = "",
        subMessage: String = "",
        subMessageStrikeThrough: Boolean = false,
        onButtonClick: (Boolean?) -> Unit
    ) {
        // onButtonClick is passed straight through and there is no local shown flag, so hiding the
        // dialog is left to the caller.
        BusDialog<Boolean?>(
            title, positiveButtonText, negativeButtonText, null, onDismiss = onButtonClick
        ) { _, titleElevation, _, updateState ->
            dialogTextBody(message, titleElevation)
            // An empty subMessage, which is the default, draws nothing below the message.
            if (subMessage.isNotEmpty()) {
                Text(
                    text = subMessage,
                    modifier = Modifier.padding(horizontal = horizontalPadding, vertical = 8.dp),
                    color = localBusColors.current.text_secondary,
                    fontSize = 14.sp,
                    textDecoration = if (subMessageStrikeThrough) TextDecoration.LineThrough else null
                )
            }
            updateState(true)
        }
    }

    /**
     * The positive button reports the selected index, which starts at [preSelectItemIndex]; the
     * negative button, back and a tap outside report null. With [dismissOnSelect] a pick reports
     * at once.
     */
    @Composable
    fun singleChoiceDialog(
        title: String,
        positiveActionText: String,
        negativeActionText: String,
        dismissible: Boolean,
        items: ImmutableList<String>,
        preSelectItemIndex: Int,
        dismissOnSelect: Boolean = false,
        onConfirm: (Int?) -> Unit
    ) {
        // The caller's onConfirm receives BusDialog's result directly.
        BusDialog<Int?>(
            title, positiveActionText, negativeActionText, null, dismissible, onDismiss = onConfirm
        ) { dismiss, _, _, updateState ->
            val selectedIndexState = remember {
                // Runs only on the first composition, inside remember, so the pending result
                // starts at the preselected index. For example, with preSelectItemIndex = 2, a
                // positive tap without any pick reports 2.
                updateState(preSelectItemIndex)
                mutableStateOf(preSelectItemIndex)
            }
            // updateState serves as onSelect, so every pick becomes the pending result, and
            // dismiss serves as the secondary listener used only with dismissOnSelect. The
            // subtitle is passed as an empty string.
            DialogContent(
                rememberLazyListState(), title, "", items, updateState, dismissOnSelect, dismiss, selectedIndexState
            )()
        }
    }
}

/**
 * A plain list without buttons: a tap on a row reports its index; back and a tap outside report
 * null.
 */
@Composable
fun showOptionsListDialog(
    title: String,
    dismissible: Boolean,
    items: ImmutableList<String>,
    selectedIndex: (Int?) -> Unit
) {
    // Both button texts are empty, and dismiss(index) hands the tapped row's index to
    // selectedIndex.
    BusDialog<Int?>(title, "", "", null, dismissible, onDismiss = selectedIndex) { dismiss, _, _, _ ->
        val content = remember(items, dismiss) { LazyColumnContent(items) { dismiss(it) } }
        // The remembered content adds its rows into this LazyColumn's LazyListScope.
        LazyColumn { content(this) }
    }
}
