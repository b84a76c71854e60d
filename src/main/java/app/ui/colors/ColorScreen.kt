/*
 * Renders a screen for choosing a pair of dark and light colors and reports every change to the
 * caller. The caller owns the colors as State<Int> ARGB values, and this code only reads them.
 * ColorScreen wraps everything in BusTheme and a Scaffold. The top bar's menu sets both colors at
 * once from ColorPresets. The body shows one swatch per color, and each swatch opens an HSV picker
 * dialog. A single-color edit is joined with the other color's current value, so onChange always
 * receives a full (dark, light) pair. The reset text only forwards to onReset.
 */
package app.ui.colors

import android.annotation.SuppressLint
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.graphics.toColorInt
import app.bus.theme.BusTheme
import app.bus.theme.LocalBusColors as localBusColors
import app.bus.theme.LocalTextSize as localTextSize
import app.res.R
import bus.ui.actionbar.BusTopAppBar

/**
 * 顏色選擇器 UI。
 *
 * @param darkState 當前深色顏色狀態
 * @param lightState 當前淺色顏色狀態
 * @param onChange 顏色變更回調 (深色, 淺色) -> Unit
 * @param onReset 重設按鈕回調
 */
@SuppressLint("UnusedMaterialScaffoldPaddingParameter")
@Composable
private fun ColorScreen(
    darkState: State<Int>,
    lightState: State<Int>,
    onChange: (Color, Color) -> Unit,
    onReset: () -> Unit,
) = BusTheme {
    // The content lambda ignores the Scaffold's inner padding parameter, which the SuppressLint
    // annotation above allows.
    Scaffold(
        topBar = {
            ColorTopAppBar(onChange)
        },
    ) {
        // Each single-color callback reads the other state's value when it is called, not when it
        // is composed, so the pair holds the latest unchanged color. For example, picking a new
        // dark color sends (newDark, Color(lightState.value)). Color(Int) treats the Int as packed
        // ARGB.
        ColorScreenContent(darkState, { dark -> onChange(dark, Color(lightState.value)) },
            lightState, { light -> onChange(Color(darkState.value), light) }, onReset)
    }
}

/**
 * 顏色選擇主體內容。
 *
 * @param darkState 深色顏色狀態
 * @param onDarkChange 深色顏色轉換回調 (Color) -> Unit
 * @param lightState 淺色顏色狀態
 * @param onLightChange 淺色顏色轉換回調 (Color) -> Unit
 * @param onReset 重設按鈕回調
 */
@Composable
private fun ColorScreenContent(
    darkState: State<Int>,
    onDarkChange: (Color) -> Unit,
    lightState: State<Int>,
    onLightChange: (Color) -> Unit,
    onReset: () -> Unit,
) {
    // The 20.dp padding is applied before verticalScroll, so it stays outside the scrolling area.
    // The scroll lets the swatches, reset text and notes be reached on short screens.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        /* 深/淺顏色的選擇按鈕 */
        Spacer(modifier = Modifier.heightIn(min = 10.dp))
        // The two labels are inline literals rather than string resources, unlike the hint and
        // note texts below.
        ColorSelectorButton("深色 Dark color\n(Click to change)", darkState, onDarkChange)
        // This is the same component as the dark swatch, with its own remembered dialog flag, so
        // the two dialogs open independently.
        ColorSelectorButton(
            "淺色 Light color\n(Click to change)",
            lightState,
            onLightChange,
        )

        /* 重設按鈕：恢復預設顏色。 */
        Text(
            "Reset to default colors\n恢復原始色調",
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .widthIn(min = 240.dp)
                .padding(top = 10.dp)
                .shadow(elevation = 1.dp, shape = RoundedCornerShape(4.dp))
                .background(Color.LightGray, shape = RoundedCornerShape(4.dp))
                .clickable(onClick = onReset)
                .padding(8.dp),
            color = Color.Black,
            fontSize = localTextSize.current.body.fontSize,
            textAlign = TextAlign.Center,
            lineHeight = localTextSize.current.body.lineHeight,
        )

        // Both the hint and the note come from string resources and use the theme's placeholder
        // color, so they read as secondary text.
        Text(
            stringResource(R.string.colors_hint),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            color = localBusColors.current.text_placeholder,
            fontSize = localTextSize.current.body.fontSize,
            textAlign = TextAlign.Center,
            lineHeight = localTextSize.current.body.lineHeight,
        )

        Text(
            stringResource(R.string.colors_note),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            color = localBusColors.current.text_placeholder,
            fontSize = localTextSize.current.body.fontSize,
            textAlign = TextAlign.Center,
            lineHeight = localTextSize.current.body.lineHeight,
        )
    }
}

/**
 * 顏色選擇按鈕：點擊後彈出顏色選擇器對話框。
 * 按鈕以當前顏色為背景，並顯示標籤文字。
 *
 * @param label 按鈕標籤文字（深色/淺色）
 * @param colorState 顏色狀態
 * @param onColorChange 顏色轉換回調 (Color) -> Unit
 */
@Composable
private fun ColorSelectorButton(label: String, colorState: State<Int>, onColorChange: (Color) -> Unit) {
    // The flag is held with remember, not rememberSaveable, so an open dialog closes if the
    // activity is recreated.
    val dialogOpen = remember { mutableStateOf(false) }
    // The swatch background reads colorState.value, so the swatch recomposes with the new color
    // whenever the caller updates the state.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 100.dp)
            .background(Color(colorState.value))
            .clickable { dialogOpen.value = true },
        contentAlignment = Alignment.Center,
    ) {
        // The label uses the theme's buttonText color no matter which swatch color is behind it.
        Text(
            label,
            color = localBusColors.current.buttonText,
            fontSize = localTextSize.current.body.fontSize,
            textAlign = TextAlign.Center,
            lineHeight = localTextSize.current.body.lineHeight,
        )
    }
    // The dialog is in the composition only while the flag is true.
    if (dialogOpen.value) {
        // The dialog starts from the color at the moment it opens. A null result is not forwarded,
        // but the flag is cleared in both cases, so the dialog always closes.
        HsvColorPickerDialog(
            initialColor = Color(colorState.value),
            onDismiss = { pickedColor ->
                pickedColor?.let { onColorChange(it) }
                dialogOpen.value = false
            },
        )
    }
}

/**
 * 顏色選擇器 TopAppBar：提供預設配色選單。
 *
 * @param onChange 顏色預設選中後回調 (新深色, 新淺色) -> Unit
 */
@Composable
private fun ColorTopAppBar(onChange: (Color, Color) -> Unit) {
    // This holds the menu's expanded state, which the overflow icon sets and either dismissal or a
    // preset choice clears.
    val menuOpen = remember { mutableStateOf(false) }
    // A preset item closes the menu, then parses both color strings with toColorInt and sends them
    // together as one pair. toColorInt throws IllegalArgumentException on a string it cannot
    // parse.
    BusTopAppBar(
        title = stringResource(R.string.colors_title),
        actions = { // DropdownMenu
            IconButton(onClick = { menuOpen.value = true }) {
                // The null contentDescription means accessibility services do not announce this
                // icon.
                Icon(Icons.Filled.MoreVert, contentDescription = null)
            }
            DropdownMenu(
                expanded = menuOpen.value,
                onDismissRequest = { menuOpen.value = false },
                content = {
                    ColorPresets.presets().map { preset ->
                        DropdownMenuItem(
                            onClick = {
                                menuOpen.value = false
                                onChange(
                                    Color(preset.primaryColor.toColorInt()),
                                    Color(preset.secondaryColor.toColorInt()), // The toColorInt() accepting color string instead of color resource.
                                )
                            },
                            content = { Text(stringResource(preset.labelRes)) },
                        )
                    }
                },
            )
        },
    )
}
