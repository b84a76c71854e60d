/*
 * Models message content as either plain text or a reply with user names and an optional bitmap.
 * Because the class is sealed, a when over Payload can list both cases without an else branch.
 */
package app.reply

import android.graphics.Bitmap

sealed class Payload {
    abstract val primaryText: String?
    abstract val secondaryText: String?

    class TextPayload(secondaryText: String?, primaryText: String?) : Payload() {
        override val secondaryText = secondaryText
        override val primaryText = primaryText
    }

    class ReplyPayload(secondaryText: String?, primaryText: String?, replyUserName: String, senderName: String, bitmap: Bitmap?) : Payload() {
        override val secondaryText = secondaryText
        override val primaryText = primaryText
        val replyUserName = replyUserName
        val senderName = senderName
        val bitmap = bitmap
    }
}
