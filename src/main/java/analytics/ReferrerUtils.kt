/*
 * Static helpers for analytics: copy option maps into ClickParams or EventParams, read this
 * process's name from /proc/<pid>/cmdline, fetch an activity's referrer, and log runtime
 * exceptions at a level set by the environment. readCurrentProcessName opens the file through a
 * chain of test-visible openers: openCmdlineStream, wrapped by openCmdlineStreamReader, wrapped by
 * openCmdlineReader.
 */
package analytics

import android.app.Activity
import android.net.Uri
import android.os.Process
import androidx.annotation.VisibleForTesting
import com.yahoo.mobile.client.share.logging.Log
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import params.ClickParams
import params.EventParams

object ReferrerUtils {
    /**
     *
     * Convenience Method to create ClickParams
     * from a `Map<String, Object>`.
     *
     * @param options _Map<String, Object>_ Map of key-value pair parameters
     * @return [ClickParams]
     */
    @JvmStatic
    fun buildParams(options: Map<out String?, Any?>?): ClickParams? {
        // Null gives null rather than empty params, while an empty map gives params with no pairs.
        if (options == null) {
            return null
        }
        val params: ClickParams = ClickParams()
        for (entry: Map.Entry<String?, Any?>? in options.entries) {
            params.addPair(entry?.key, entry?.value)
        }
        return params
    }

    @JvmStatic
    fun buildContextParams(options: Map<out String?, Any?>?): EventParams? {
        // Same null handling and copy loop as buildParams, filling EventParams instead.
        if (options == null) {
            return null
        }
        val contextParams: EventParams = EventParams()
        for (entry: Map.Entry<String?, Any?>? in options.entries) {
            contextParams.addPair(entry?.key, entry?.value)
        }
        return contextParams
    }

    /**
     * Get the current process name by parsing /proc/<pid>/cmdline
     *
     * @return the current process name, or null if the file could not be opened
     */
    @JvmStatic
    fun readCurrentProcessName(): String? {
        // Stays null if opening fails, so a missing file returns null, while a read error after
        // opening returns the text read so far.
        var cmdLine: StringBuilder? = null
        try {
            openCmdlineReader().use { reader ->
                val builder = StringBuilder()
                cmdLine = builder
                var c: Int
                // Stops at the first NUL byte or at end of stream, keeping only the first cmdline
                // argument.
                while (reader.read().also { c = it } > 0) {
                    builder.append(c.toChar())
                }
            }
        } catch (e: IOException) {
            // whatever was read before the failure is still returned
        }
        return cmdLine?.toString()
    }

    @JvmStatic
    fun getActivityReferrer(activity: Activity?): Uri? {
        // A null activity or a missing intent gives null.
        return if (activity?.getIntent() == null) {
            null
        } else {
            activity.getReferrer()
        }
    }

    @JvmStatic
    fun logException(t: RuntimeException, env: SnoopyTracker.Environment2) {
        // DEVELOPMENT logs at debug level, and every other environment logs at warn.
        if (env == SnoopyTracker.Environment2.DEVELOPMENT) {
            Log.debug("\$NPYUtils", t.message, t)
        } else {
            Log.warn("\$NPYUtils", t.message, t)
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    @Throws(FileNotFoundException::class, UnsupportedEncodingException::class)
    fun openCmdlineReader(): BufferedReader {
        return BufferedReader(openCmdlineStreamReader())
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    @Throws(FileNotFoundException::class)
    fun openCmdlineStream(): FileInputStream {
        // For pid 1234 this is /proc/1234/cmdline.
        val fileName: String = "/proc/" + Process.myPid() + "/cmdline"
        return FileInputStream(fileName)
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    @Throws(FileNotFoundException::class, UnsupportedEncodingException::class)
    fun openCmdlineStreamReader(): InputStreamReader {
        // ISO-8859-1 maps each byte to exactly one char.
        return InputStreamReader(openCmdlineStream(), "iso-8859-1")
    }
}
