/*
 * Builds a debug screen that shows the device push token, the current subscriptions, and each
 * association with its own subscriptions. The token comes from a callback flow over the Firebase
 * token task and is collected as lifecycle-aware state that starts empty. A one-off effect fetches
 * subscriptions first and then associations, and writes the formatted text into two remembered
 * states, which makes the column recompose. Private helpers turn each list into newline-joined
 * text and turn a failure into its code and message.
 */
package app.debug.push

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.extensions.getAccount
import app.extensions.launchSafely
import com.google.firebase.messaging.FirebaseMessaging
import com.quatador.mobile.shadowfax.Association
import com.quatador.mobile.shadowfax.Subscription
import com.yahoo.mobile.client.share.logging.Log
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * a panel to aid push development
 */
@Composable
private fun DebugPushPanelContent()  {
  // Shows an empty string until the token task succeeds; if it never succeeds, the value stays
  // empty.
  val pushToken by pushTokenFlow().collectAsStateWithLifecycle("")
  Log.debug("DebugPushPanelActivity", "push token: $pushToken")

  // Both texts keep the placeholder until the effect below replaces them, so a slow fetch shows
  // "fetching ..." on screen.
  var subscriptionsText by remember { mutableStateOf("fetching ...") }
  var associatesText by remember { mutableStateOf("fetching ...") }

  val phoenixAccount = LocalContext.current.getAccount()
  // This is null when no account is found, and then guid associations fall back to the type and
  // value lookup in associatesToText.
  val accessToken = phoenixAccount?.accessToken

  val coroutineScope = rememberCoroutineScope()
  // The Unit key runs the effect only once per entry into composition. Both fetches run in order
  // in one coroutine, so the associations text is never set before the subscriptions text.
  LaunchedEffect(Unit) {
    coroutineScope.launchSafely {
      subscriptionsText =
        when (val result = MessengerManager.fetchSubscriptions(null, null)) {
          is Result.Success -> result.result.subscriptionsToText()
          is Result.Fail -> "getSubscription failed: ${result.errorMessage()}"
          // A null result is shown as the literal text "null".
          null -> "null"
        }
      associatesText =
        when (val result = MessengerManager.fetchAssociations()) {
          is Result.Success -> result.result.associatesToText(accessToken)
          is Result.Fail -> "getAssociate failed: ${result.errorMessage()}"
          null -> "null"
        }
    }
  }

  Column(
    modifier = Modifier
      .padding(12.dp)
      .verticalScroll(rememberScrollState())
  ) {
    Text(text = "push token", fontWeight = FontWeight.Bold)
    SelectionContainer {
      Text(text = pushToken)
    }

    Spacer(modifier = Modifier.height(12.dp))
    Text(text = "subscriptions", fontWeight = FontWeight.Bold)
    Text(text = subscriptionsText)

    Spacer(modifier = Modifier.height(12.dp))
    Text(text = "associate", fontWeight = FontWeight.Bold)
    Text(
      text = associatesText
    )
  }
}

@Composable
fun DebugPushPanelScreen() {
  DebugPushPanelContent()
}

private fun pushTokenFlow(): Flow<String> =
  callbackFlow {
    val task = FirebaseMessaging.getInstance().token
    // Only success is handled. The first token is sent and the flow is closed, so the flow gives
    // at most one value.
    task.addOnSuccessListener { trySend(it); close() }
    // Keeps the callbackFlow open until it is closed after success or the collector cancels.
    awaitClose {  }
  }

private suspend fun List<Association>.associatesToText(accessToken: String?): String {
  if (this.isEmpty()) {
    return "empty"
  }
  // map calls a suspend fetch for each association, so the requests run one after another. For a
  // guid association with a token and tags a and b, the entry reads "associate guid <value>", then
  // "a" and "b" on separate lines.
  return map { a->
    val result = if (a.type == "guid" && accessToken != null) {
      MessengerManager.fetchSubscriptionsFor(ShadowFaxAuthInfo(accessToken, "yahoo"))
    } else {
      MessengerManager.fetchSubscriptions(a.type, a.value)
    }
    // Any non-success result becomes null, which the template prints as "null".
    val subscriptionText = when (result) {
      is Result.Success -> result.result.joinToString("\n") { it.tag }
      else -> null
    }
    "associate ${a.type} ${a.value}\n${subscriptionText}"
  }.joinToString("\n") { it }
}

private fun List<Subscription>.subscriptionsToText(): String {
  if (this.isEmpty()) {
    return "empty"
  }
  // Each subscription takes two lines, for example "tag: t " and then "displayName: d".
  return joinToString("\n") { "tag: ${it.tag} \ndisplayName: ${it.displayName}" }
}


/**
 * Puts the request error code on the first line and the message on the second.
 */
private fun Result.Fail<*>.errorMessage() = "${this.requestErrorCode}\n${this.errorMessage}"
