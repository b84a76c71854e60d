/*
 * Builds themed Compose option rows, radio buttons and checkboxes with a trailing text label, plus
 * lazy lists of them. Each list first resolves an optional LazyColumnConfig into a modifier,
 * scroll state and content padding, then emits one row per option. Each row reports its index back
 * to the caller. Selection is never stored here: the lists only compare indexes against the
 * caller's selectedIndex and forward clicks, so the caller must update its own state.
 */
package bus.ui.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.Checkbox
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.RadioButton
import androidx.compose.material.RadioButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.bus.theme.LocalBusColors
import app.res.resources.R
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.ImmutableSet

/**
 * Horizontal row padding used when no CompoundButtonConfig, or no horizontalPadding in it, is
 * given.
 */
private val defaultPadding = 16.dp

@Composable
fun BusRadioButtonList(
    lazyConfig: LazyColumnConfig? = null,
    config: CompoundButtonConfig? = null,
    options: ImmutableList<String>,
    selectedIndex: Int,
    onOptionSelected: (index: Int) -> Unit
) {
    // flatten may call rememberLazyListState, so it must run on every composition, not inside a
    // condition, to keep its remembered state stable.
    val (modifier, state, contentPadding) = flatten(lazyConfig)
    OptionLazyList(modifier, options, state, contentPadding) { index, option ->
        BusRadioButton(option = option,
            selected = index == selectedIndex,
            padding = resolvePadding(config),
            onOptionSelected = { onOptionSelected(index) })
    }
}

@Composable
fun BusCheckBoxList(
    lazyConfig: LazyColumnConfig? = null,
    config: CompoundButtonConfig? = null,
    options: ImmutableList<String>,
    selectedIndex: ImmutableSet<Int>,
    onOptionSelected: (index: Int) -> Unit
) {
    // Only the index is forwarded and BusCheckBox's Boolean is dropped, so the caller must toggle
    // membership itself: clicking index 2 while the set is {2} reports 2, and the caller should
    // remove it.
    val (modifier, state, contentPadding) = flatten(lazyConfig)
    OptionLazyList(modifier, options, state, contentPadding) { index, option ->
        BusCheckBox(option = option,
            checked = selectedIndex.contains(index),
            padding = resolvePadding(config),
            onSelected = { onOptionSelected(index) })
    }
}

@Composable
fun BusCheckBox(option: String, checked: Boolean, padding: Dp = defaultPadding, onSelected: (Boolean) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .selectable(selected = checked, onClick = { onSelected(!checked) })
            .padding(horizontal = padding, vertical = 0.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start
    ) {
        Checkbox(
            checked = checked, onCheckedChange = { onSelected(it) }, colors = CheckboxDefaults.colors(
                checkedColor = LocalBusColors.current.selectedControl,
                uncheckedColor = LocalBusColors.current.unselectedControl
            )
        )
        OptionText(option)
    }
}

@Composable
private fun OptionLazyList(
    modifier: Modifier = Modifier,
    options: ImmutableList<String>,
    state: LazyListState,
    contentPadding: PaddingValues,
    content: @Composable (index: Int, option: String) -> Unit
) {
    LazyColumn(modifier = modifier, state = state, contentPadding = contentPadding) {
        // index as key
        items(count = options.size, key = { index: Int -> index.toString() }, contentType = { null }) { index ->
            content(index, options[index])
        }
    }
}

@Composable
fun BusRadioButton(option: String, selected: Boolean, padding: Dp = defaultPadding, onOptionSelected: () -> Unit) {
    BusRadioButtonWithTail(tailingContent = {
        OptionText(option)
    }, selected = selected, padding = padding, onOptionSelected = onOptionSelected)
}

@Composable
private fun OptionText(option: String) {
    // The 8.dp start padding separates the label from the control, and the text color comes from a
    // resource rather than LocalBusColors.
    Text(
        text = option, modifier = Modifier.padding(start = 8.dp),
        color = colorResource(R.color.option_text),
        fontSize = 16.sp,
        textAlign = TextAlign.Center
    )
}

@Composable
fun BusRadioButtonWithTail(
    tailingContent: @Composable (RowScope.() -> Unit), selected: Boolean, padding: Dp = defaultPadding, onOptionSelected: () -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .selectable(selected = selected, onClick = onOptionSelected)
            .padding(horizontal = padding, vertical = 0.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start
    ) {
        RadioButton(
            selected = selected, onClick = { onOptionSelected() }, colors = RadioButtonDefaults.colors(
                selectedColor = LocalBusColors.current.selectedControl,
                unselectedColor = LocalBusColors.current.unselectedControl
            )
        )
        tailingContent()
    }
}

/**
 * A null config and a config with null horizontalPadding both give 16.dp.
 */
private fun resolvePadding(config: CompoundButtonConfig?): Dp =
    config?.horizontalPadding ?: defaultPadding

@Composable
private fun flatten(config: LazyColumnConfig?): Triple<Modifier, LazyListState, PaddingValues> {
    val modifier = config?.modifier ?: Modifier
    // A remembered state is created only when no scrollState is supplied, so scroll position then
    // lives in this composition.
    val state = config?.scrollState ?: rememberLazyListState()
    val contentPadding = config?.contentPadding ?: PaddingValues(0.dp)
    return Triple(modifier, state, contentPadding)
}
