/*
 * Fills a notification builder from a Payload. Text payloads set a plain title and body, and reply
 * payloads use a messaging style.
 */
package app.debug.push

import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import app.reply.Payload

fun NotificationCompat.Builder.applyMessage(message: Payload) {
    val builder = this
    when (message) {
        is Payload.TextPayload -> {
            // The title comes from secondaryText and the body from primaryText.
            builder.setContentTitle(message.secondaryText)
            builder.setContentText(message.primaryText)
        }

        is Payload.ReplyPayload -> {
            builder.setContentTitle(message.senderName)
            // The style's user is named replyUserName. Its one message is stamped with the current
            // time and credited to senderName, with the bitmap as icon only when it is present.
            builder.setStyle(
                NotificationCompat.MessagingStyle(
                    Person.Builder()
                        .setName(message.replyUserName)
                        .build()
                )
                    .addMessage(
                        NotificationCompat.MessagingStyle.Message(
                            message.primaryText,
                            System.currentTimeMillis(),
                            Person.Builder()
                                .setName(message.senderName)
                                .setIcon(if (message.bitmap != null) IconCompat.createWithBitmap(message.bitmap) else null)
                                .build()
                        )
                    )
            )
        }
    }
}
