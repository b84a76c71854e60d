/*
 * Formats analytics events and plain messages as text. It appends each one to an in-memory list
 * and writes it to the debug log under a single tag.
 */
package analytics

import com.yahoo.mobile.client.share.logging.Log
import java.util.ArrayList
import java.util.Collections

object EventLogger {
    private val entries: MutableList<String> = Collections.synchronizedList(ArrayList())

    @JvmStatic
    @Synchronized
    fun logEvent(event: YSNEvent) {
        // A null params map adds an empty segment rather than the text null.
        val entry =
            ("Type: " + event.type + ", Name: " + event.eventName + ", pp: " + (event.params?.toString()
                ?: "") + ", usergenf:" + event.userGenerated + ", SdkName: " + event.sdkName)

        entries.add(entry)
        Log.debug("YSNLogger", entry)
    }

    @JvmStatic
    fun logMessage(info: String) {
        entries.add(info)
        Log.debug("YSNLogger", info)
    }
}
