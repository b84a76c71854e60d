/*
 * Builds a Jetpack Compose notification screen from a State holding a list of messages.
 * showNotificationCenterScreen wraps the content in BusTheme and a Scaffold whose top bar is
 * ComposableSingletons.notificationCenterLambda. The content composable reads the state, so a new
 * list redraws the screen: an empty list shows a placeholder image and text, otherwise each
 * message becomes a LazyColumn row. Link taps are passed to the caller's onClickLink callback.
 */
package app.notification

import android.annotation.SuppressLint
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.bus.theme.BusTheme
import app.bus.theme.LocalBusColors as localBusColors
import app.bus.theme.LocalTextSize as localTextSize
import app.notifications.NotificationStore.Message
import app.res.DrawableIds
import app.res.ResourceIds
import app.res.ValueIds
import com.quatador.mobile.client.android.abu.bus.ui.view.EmptyViewContent

@SuppressLint("UnusedMaterialScaffoldPaddingParameter")
@Composable
private fun showNotificationCenterScreen(messages: State<List<Message>>, onClickLink: (String) -> Unit) {
    BusTheme {
        Scaffold(topBar = ComposableSingletons.notificationCenterLambda) {
            showNotificationCenterContent(messages, onClickLink)
        }
    }
}

@Composable
private fun showNotificationCenterContent(messages: State<List<Message>>, onClickLink: (String) -> Unit) {
    // Reading the state's value during composition subscribes this composable, so assigning a new
    // list recomposes it.
    val value = messages.value
    if (value.isEmpty()) {
        val string = stringResource(ResourceIds.emptyNotificationMessage)
        EmptyViewContent(modifier = Modifier.fillMaxSize(), imageRes = DrawableIds.emptyNotification, title = string)
    } else {
        LazyColumn {
            // Each item draws its message followed by a 1dp divider, so the last row also ends
            // with one; three messages give three rows and three dividers.
            items(count = value.size) { position ->
                showNotificationMessage(value[position], onClickLink)
                Divider(color = localBusColors.current.single_line_primary, thickness = 1.dp)
            }
        }
    }
}

@Composable
private fun showNotificationMessage(message: Message, onClickLink: (String) -> Unit) {
    Column(modifier = Modifier
        .fillMaxWidth()
        .padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            val defaultFontSize = localTextSize.current.subtitle.fontSize
            // Weight 1f gives the date the row width left over after the link text, and a single
            // line keeps long dates from pushing the link down.
            Text(text = message.date, color = colorResource(ValueIds.textPrimary), fontSize = defaultFontSize, modifier = Modifier.weight(weight = 1f, fill = true).padding(bottom = 12.dp), maxLines = 1)
            // Only links starting with "http" are shown as clickable text
            val linkMessage = message.link.takeIf { it.startsWith("http") }
            if (linkMessage != null) {
                // remember keeps one interaction source across recompositions, so the pressed
                // state survives while the finger stays down.
                val interactionSource = remember { MutableInteractionSource() }
                val linkPressedState = interactionSource.collectIsPressedAsState()
                // With indication set to null below there is no ripple, so this colour change is
                // the only press feedback; background comes before clickable and padding, so it
                // also covers the 4dp inset.
                val background = Modifier.background(color = if (linkPressedState.value) colorResource(ValueIds.linkPressedBackground) else Color.Transparent, shape = RoundedCornerShape(CornerSize(2.dp)))
                Text(text = linkMessage, color = colorResource(ValueIds.textPrimary), fontSize = localTextSize.current.body.fontSize, modifier = background.clickable(interactionSource = interactionSource, indication = null, enabled = true, role = null, onClickLabel = null, onClick = { onClickLink(linkMessage) }).padding(4.dp), maxLines = 1)
            }
        }
        // No maxLines here, so the message body wraps over as many lines as it needs.
        Text(text = message.content, color = colorResource(ValueIds.textSecondary), fontSize = localTextSize.current.body.fontSize)
    }
}
