/*
 * Keeps the most recent notification messages in memory, newest first, and persists them as an XML
 * file in the app's files directory. The constructor loads the file. addMessage formats the time,
 * prepends the message, trims the list to MAX_MESSAGES and rewrites the whole file. Every field is
 * URL-encoded on write and decoded on read. Load and save errors are swallowed: a missing or
 * unreadable file leaves the list as it was, and a failed write keeps the in-memory list.
 */
package app.notifications

import android.content.Context
import android.util.Xml
import androidx.annotation.VisibleForTesting
import app.extensions.urlDecode
import app.extensions.urlEncode
import java.io.File
import java.io.FileWriter
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler
import org.xmlpull.v1.XmlSerializer

class NotificationStore(private val context: Context) {

    companion object {
        /**
         * With 20 stored, adding one makes 21 and the oldest is dropped.
         */
        private const val MAX_MESSAGES = 20
    }

    private val fileName = "notifications.xml"
    private val messages = ArrayList<Message>()

    init {
        load()
    }

    private fun getStorageFile(): File {
        return File(context.filesDir, fileName)
    }

    private fun load() {
        try {
            // A missing file on first run also lands in the catch, leaving the list empty.
            loadFrom(getStorageFile())
        } catch (ignored: Exception) {
        }
    }

    private fun save() {
        try {
            // Rewrites the whole file from the in-memory list each time.
            writeTo(FileWriter(getStorageFile()))
        } catch (ignored: Exception) {
        }
    }

    private fun XmlSerializer.writeMessages() {
        val ns = ""
        // Each message becomes an empty n element with three encoded attributes, the form loadFrom
        // reads back.
        for (m in messages) {
            startTag(ns, "n")
            attribute(ns, "date", m.date.urlEncode())
            attribute(ns, "link", m.link.urlEncode())
            attribute(ns, "content", m.content.urlEncode())
            endTag(ns, "n")
        }
    }

    fun addMessage(time: Long, link: String, content: String) {
        try {
            // Stored as display text in the device locale, not as a timestamp, so it is never
            // parsed back.
            val date = SimpleDateFormat("yyyy-MMM-dd HH:mm", Locale.getDefault()).format(Date(time))
            messages.add(0, Message(date, link, content))
            if (messages.size > MAX_MESSAGES) {
                // subList is a view over messages, so it is copied before messages is cleared.
                val trimmed = ArrayList<Message>().apply {
                    addAll(messages.subList(0, MAX_MESSAGES))
                }
                messages.clear()
                messages.addAll(trimmed)
            }
            save()
        } catch (ignored: Exception) {
        }
    }

    fun addMessageNow(link: String, content: String) {
        addMessage(System.currentTimeMillis(), link, content)
    }

    fun getMessages(): List<Message> {
        // Returns a copy so callers cannot change the stored list.
        return messages.toList()
    }

    @VisibleForTesting
    fun loadFrom(file: File): Boolean {
        val parser = SAXParserFactory.newInstance().newSAXParser()
        class NotificationsHandler : DefaultHandler() {
            private val parsed = ArrayList<Message>()
            fun getParsed(): List<Message> {
                return parsed.toList()
            }

            override fun startDocument() {
                // Clears any earlier result so a reused handler starts empty.
                parsed.clear()
            }

            override fun startElement(
                uri: String?,
                localName: String?,
                qName: String?,
                attributes: Attributes?
            ) {
                // Only n elements are read; the root element is ignored.
                when (qName) {
                    "n" -> {
                        parsed.add(
                            Message(
                                date = attributes?.getValue("date").urlDecode(),
                                link = attributes?.getValue("link").urlDecode(),
                                content = attributes?.getValue("content").urlDecode()
                            )
                        )
                    }
                }
            }
        }
        val handler = NotificationsHandler()
        parser.parse(file, handler)
        // Replaced only after a full parse; a parse error throws before here and keeps the old
        // list.
        messages.clear()
        messages.addAll(handler.getParsed())
        // True when at least one message was read.
        return messages.size > 0
    }

    @VisibleForTesting
    fun writeTo(writer: Writer) {
        val serializer = Xml.newSerializer()
        serializer.setOutput(writer)
        val ns = ""
        serializer.startDocument("utf-8", false)
        serializer.startTag(ns, "root")
        serializer.writeMessages()
        serializer.endTag(ns, "root")
        serializer.endDocument()
        // Closing here also flushes the FileWriter that save passes in.
        writer.close()
    }

    data class Message(val date: String, val link: String, val content: String)
}
