/*
 * Fetches XML over HTTP and feeds it to the receiving SAX DefaultHandler, decompressing gzip or
 * deflate bodies when asked. fetchXml requests the URL, turns some status codes into exceptions,
 * parses the body and returns a CacheResult with the Date and Last-Modified times, closing the
 * response whether or not parsing succeeds. The attribute getters read trimmed SAX attribute
 * values and fall back to a default when one is missing.
 */
package app.extensions

import android.util.Pair
import androidx.annotation.WorkerThread
import app.activity.TrackerException
import app.network.ClientFactory
import app.cache.CacheResult
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import javax.xml.parsers.ParserConfigurationException
import javax.xml.parsers.SAXParserFactory
import okhttp3.Headers
import okhttp3.Response
import org.xml.sax.Attributes
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

/**
 * A missing or unparseable date header yields 0 rather than null, so CacheResult times are always
 * set.
 */
private fun Headers.parseHeaderDate(name: String): Long {
    return getDate(name)?.time ?: 0
}

@WorkerThread
fun DefaultHandler.fetchXml(
    url: String,
    compressionType: CompressionType
): CacheResult {
    // Only GZip asks the server for gzip encoding; Deflate sends no header, and its body is
    // inflated later in parseXmlStream.
    val compressionHeader = when (compressionType) {
        CompressionType.Normal, CompressionType.Deflate -> emptyList()
        CompressionType.GZip -> listOf(Pair("Accept-Encoding", "gzip"))
    }
    var response: Response? = null
    try {
        response = ClientFactory.executeRequest(
            url = url,
            headers = compressionHeader,
        )
        val bodyStream = response.body?.byteStream()
            ?: throw NullPointerException("bodyStream is null")

        // Checked after the body stream is obtained but before parsing: 210 becomes
        // TrackerException, 211 or 404 become FileNotFoundException, and any other code is parsed
        // as XML.
        when (response.code) {
            210 -> throw TrackerException()
            211, 404 -> throw FileNotFoundException()
        }
        parseXmlStream(bodyStream, compressionType)
        return CacheResult().apply {
            responseDate = response.responseDate
            lastModified = response.lastModified
        }
    } finally {
        // Runs on success and on every exception, so the body and response are released even when
        // parsing throws.
        response?.closeResponse()
    }
}

/*Copies stream to target and closes the stream*/
fun InputStream.copyStream(targetOutputStream: OutputStream) {
    // use closes this input stream; the target is also closed, with its close failures swallowed,
    // after a copy with a 2048-byte buffer.
    use {
        it.copyTo(targetOutputStream, 2048)
        try {
            targetOutputStream.close()
        } catch (ignored: Exception) {

        }
    }
}

@Throws(IOException::class, ParserConfigurationException::class, SAXException::class)
fun DefaultHandler.parseXml(input: InputStream) =
    parseXmlStream(input, CompressionType.Normal)

@Throws(IOException::class, ParserConfigurationException::class, SAXException::class)
fun DefaultHandler.parseXmlStream(
    input: InputStream,
    type: CompressionType
) {
    val parser = SAXParserFactory.newInstance()
        .newSAXParser()
    when (type) {
        CompressionType.Normal -> input
        CompressionType.Deflate -> InflaterInputStream(input)
        CompressionType.GZip -> GZIPInputStream(input)
    }.use { parser.parse(it, this) }
}

/**
 * This always fetches only GZIP version of the URL
 */
@WorkerThread
fun DefaultHandler.fetchXmlGZip(url: String): CacheResult =
    fetchXml(url, CompressionType.GZip)

/**
 * This parses inputStream object that is in GZIP format
 */
fun DefaultHandler.parseXmlGZip(input: InputStream) =
    parseXmlStream(input, CompressionType.GZip)

/**
 * This fetches the URL and parses its body as Deflate compressed XML
 */
@WorkerThread
fun DefaultHandler.fetchXmlDeflate(url: String): CacheResult =
    fetchXml(url, CompressionType.Deflate)


/**
 * This parses inputStream object that is in Deflate format
 */
fun DefaultHandler.parseXmlDeflate(input: InputStream) =
    parseXmlStream(input, CompressionType.Deflate)

fun DefaultHandler.getStringAttribute(
    attributes: Attributes?,
    key: String,
    defaultValue: String
): String = try {
    // Returns defaultValue when attributes is null, the key is absent, or reading throws; a
    // whitespace-only value becomes an empty string.
    attributes?.getValue(key)
        ?.trim()?.toString()
        ?: defaultValue
} catch (e: Exception) {
    defaultValue
}

fun DefaultHandler.getIntAttribute(
    attributes: Attributes?,
    key: String,
    defaultValue: Int
) = try {
    // The default goes in as text, so a missing attribute round-trips to defaultValue; a present
    // value such as "1.5" or "" throws and also gives defaultValue.
    getStringAttribute(
        attributes, key,
        defaultValue.toString()
    ).toInt()
} catch (e: NumberFormatException) {
    defaultValue
}

fun DefaultHandler.getDoubleAttribute(
    attributes: Attributes?,
    key: String
) = getDoubleAttributeOr(attributes, key, 10000.0)

fun DefaultHandler.getDoubleAttributeOr(
    attributes: Attributes?,
    key: String,
    defaultValue: Double
): Double = try {
    getStringAttribute(
        attributes, key,
        defaultValue.toString()
    ).toDouble()
} catch (e: NumberFormatException) {
    defaultValue
}

fun DefaultHandler.getBooleanAttribute(
    attributes: Attributes?,
    key: String,
    defaultValue: Boolean
): Boolean = try {
    // toBoolean gives true only for "true" ignoring case; any other present text, such as "yes",
    // gives false, not defaultValue.
    getStringAttribute(
        attributes, key,
        defaultValue.toString()
    ).toBoolean()
} catch (e: NumberFormatException) {
    defaultValue
}

/**
 * Close failures are printed and swallowed so cleanup in fetchXml's finally never replaces the
 * exception already in flight.
 */
private fun Response.closeResponse() {
    try {
        body?.close()
        close()
    } catch (exception: Exception) {
        exception.printStackTrace()
    }
}

private val Response.responseDate: Long
    get() = headers.parseHeaderDate("Date")

private val Response.lastModified: Long
    get() = headers.parseHeaderDate("Last-Modified")
