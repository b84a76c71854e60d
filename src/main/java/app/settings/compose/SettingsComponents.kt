/*
 * Compose rows for the settings screen, each taking its values and callbacks from the caller.
 * SelectionItem and SignInItem are built on ClickableItem, so they share its height, padding and
 * tap handling. SelectionItem is the only one that holds state of its own, a flag for whether its
 * dialog is open. The other rows keep nothing, so a switch or selection shows a new value only
 * once the caller passes that value back in.
 */
package app.settings.compose

import android.widget.ImageView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.AlertDialog
import androidx.compose.material.RadioButton
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.res.ResourceIds
import com.bumptech.glide.Glide
import kotlinx.collections.immutable.ImmutableList

/**
 * The rows the Settings categories are built from. Sizes and colours come from
 * SettingsComposeDefaults, so every row of the screen lines up the same way.
 */
internal object SettingsComponents {

    /**
     * A bold caption in the tint colour that heads a group of rows. It uses the same horizontal
     * padding as the rows so its text lines up with theirs. Its gap above (16dp) is twice the gap
     * below (8dp), so it sits nearer the rows it introduces.
     */
    @Composable
    fun CategoryTitle(title: String) {
        Text(
            text = title,
            modifier = Modifier.padding(
                start = SettingsComposeDefaults.horizontalPadding,
                end = SettingsComposeDefaults.horizontalPadding,
                top = 16.dp,
                bottom = 8.dp
            ),
            color = SettingsComposeDefaults.tintColor,
            fontSize = SettingsComposeDefaults.captionFontSize,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * A title with an optional description under it; a tap anywhere on the row calls onClick.
     */
    @Composable
    fun ClickableItem(
        title: String,
        description: String? = null,
        onClick: () -> Unit
    ) {
        // clickable comes before padding in the modifier chain, so the tap area and ripple cover
        // the padded margins too. heightIn keeps the minimum row height even when there is only a
        // title.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = SettingsComposeDefaults.rowHeight)
                .clickable(onClick = onClick)
                .padding(horizontal = SettingsComposeDefaults.horizontalPadding, vertical = 8.dp),
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                text = title,
                color = SettingsComposeDefaults.primaryTextColor,
                fontSize = SettingsComposeDefaults.bodyFontSize
            )
            // With a null description only the title is drawn, and Arrangement.Center centres it
            // within the minimum height.
            if (description != null) {
                Text(
                    text = description,
                    color = SettingsComposeDefaults.secondaryTextColor,
                    fontSize = SettingsComposeDefaults.subtitleFontSize
                )
            }
        }
    }

    /**
     * The whole row toggles the switch; the new value goes to onCheckedChange and the row shows
     * whatever isChecked says.
     */
    @Composable
    fun SwitchItem(
        title: String,
        description: String,
        isChecked: Boolean,
        onCheckedChange: (Boolean) -> Unit
    ) {
        // toggleable passes !isChecked to onCheckedChange on a tap. The row keeps no value of its
        // own, so the switch stays as it was unless the caller feeds the new value back as
        // isChecked.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = SettingsComposeDefaults.rowHeight)
                .toggleable(value = isChecked, onValueChange = onCheckedChange)
                .padding(horizontal = SettingsComposeDefaults.horizontalPadding, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the texts all the width the switch leaves, so long text wraps
            // instead of pushing the switch out of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    color = SettingsComposeDefaults.primaryTextColor,
                    fontSize = SettingsComposeDefaults.bodyFontSize
                )
                Text(
                    text = description,
                    color = SettingsComposeDefaults.secondaryTextColor,
                    fontSize = SettingsComposeDefaults.subtitleFontSize
                )
            }
            // With a null onCheckedChange the switch only displays the value. A tap on it falls
            // through to the row's toggleable, so there is one path that changes the value.
            Switch(checked = isChecked, onCheckedChange = null)
        }
    }

    /**
     * A tap opens a single-choice dialog over choices with currentSelect marked; picking an entry
     * closes it and hands that entry's index to onSelect.
     */
    @Composable
    fun SelectionItem(
        title: String,
        description: String,
        tag: String,
        choices: ImmutableList<String>,
        currentSelect: Int,
        onSelect: (Int) -> Unit
    ) {
        // rememberSaveable keeps the open flag through a configuration change such as a rotation,
        // so an open dialog is shown again afterwards.
        var showDialog by rememberSaveable { mutableStateOf(false) }

        // The testTag lets UI tests find the row by tag. The Column adds no layout of its own.
        Column(modifier = Modifier.testTag(tag)) {
            ClickableItem(title = title, description = description, onClick = { showDialog = true })
        }

        // The dialog exists only while the flag is true. Dismissing it by back or an outside tap
        // clears the flag without calling onSelect.
        if (showDialog) {
            AlertDialog(
                onDismissRequest = { showDialog = false },
                title = { Text(text = title) },
                text = {
                    Column {
                        choices.forEachIndexed { index, choice ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Closing and reporting happen in the same click, so
                                        // picking an entry never leaves the dialog open. The index
                                        // is the position in choices, so tapping the third entry
                                        // passes 2.
                                        showDialog = false
                                        onSelect(index)
                                    }
                                    .padding(vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // An entry is marked only when its index equals currentSelect, so
                                // a value such as -1 marks none. The null onClick leaves the tap
                                // to the row's clickable.
                                RadioButton(selected = index == currentSelect, onClick = null)
                                Text(
                                    text = choice,
                                    modifier = Modifier.padding(start = 8.dp),
                                    fontSize = SettingsComposeDefaults.bodyFontSize
                                )
                            }
                        }
                    }
                },
                confirmButton = {
                    TextButton(onClick = { showDialog = false }) {
                        // The only button closes the dialog and leaves the selection unchanged.
                        Text(text = stringResource(android.R.string.cancel))
                    }
                }
            )
        }
    }

    /**
     * The signed-in account: its picture, loaded from imageUrl, then name and email. A tap calls
     * onSignOutClick.
     */
    @Composable
    fun AccountItem(
        name: String,
        email: String,
        imageUrl: String,
        onSignOutClick: () -> Unit
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = SettingsComposeDefaults.rowHeight)
                .clickable(onClick = onSignOutClick)
                .padding(horizontal = SettingsComposeDefaults.horizontalPadding, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // factory creates a plain ImageView for Glide to load into. update loads imageUrl into
            // it, cropped to a circle, inside the 40dp box.
            AndroidView(
                factory = { context -> ImageView(context) },
                modifier = Modifier.size(40.dp),
                update = { imageView ->
                    Glide.with(imageView).load(imageUrl).circleCrop().into(imageView)
                }
            )
            // The start padding matches the row's side padding and separates the texts from the
            // picture.
            Column(modifier = Modifier.padding(start = SettingsComposeDefaults.horizontalPadding)) {
                Text(
                    text = name,
                    color = SettingsComposeDefaults.accountTitleTextColor,
                    fontSize = SettingsComposeDefaults.titleFontSize,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = email,
                    color = SettingsComposeDefaults.secondaryTextColor,
                    fontSize = SettingsComposeDefaults.subtitleFontSize
                )
            }
        }
    }

    /**
     * Shown while signed out; a tap calls onClick.
     */
    @Composable
    fun SignInItem(onClick: () -> Unit) {
        // Built on ClickableItem with the login text and no description, so it has the same height
        // and padding as the other rows.
        ClickableItem(title = stringResource(ResourceIds.loginText), onClick = onClick)
    }
}
