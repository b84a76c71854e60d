package privacy

import android.util.Log

import androidx.annotation.VisibleForTesting

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.Locale

import javax.net.ssl.HttpsURLConnection

import org.json.JSONException
import org.json.JSONObject

/**
 * PrivacyNetworkClient performs network activity regarding user privacy
 * needs. A PrivacyNetworkClient has [instance] in a singleton that allows
 * network activity through using its standard [post] method.
 *
 * @property url overrides the request URL when set
 */
class PrivacyNetworkClient {
    private var url: URL? = null

    companion object {
        private const val TAG = "Privacy-network"

        /**
         * Whether or not SSL pinning is enabled.
         */
        @JvmField
        var sslPinningEnabled = false

        /**
         * Volatile access to the singleton instance of
         * [PrivacyNetworkClient], which is lazily added on first call to
         * [getOrCreateInstance] or [post]
         */
        @Volatile
        var instance: PrivacyNetworkClient? = null

        /**
         * Gets the singleton [instance] of this class
         * if it has been instantiated. If not, creates a singleton
         *
         * @return A shared [instance] of this class
         */
        @VisibleForTesting
        fun getOrCreateInstance(): PrivacyNetworkClient {
            // Double-checked locking. The unlocked read is the fast path and relies on @Volatile.
            // The second check inside the lock ensures racing threads create only one instance.
            return instance ?: synchronized(this) {
                instance ?: PrivacyNetworkClient().also {
                    instance = it
                }
            }
        }

        /**
         * Performs a standard, synchronous network POST request to [url].
         *
         * Posts a [json] body and adds the [headers] as they are provided.
         *
         * @param url the [URL] to POST to
         * @param headers an optional Map of headers to attach
         * @param json the JSON to attach to the POST request body
         * @return the [JSONObject] result of the request, if success
         */
        @Throws(IOException::class, NetworkException::class, JSONException::class)
        fun post(url: String?, headers: Map<String, String>?, json: JSONObject?): JSONObject {
            return getOrCreateInstance().postJson(url, headers, json)
        }
    }

    /**
     * Sends the provided JSON [json] to [url]. Headers are included as
     * provided by [headers], as well as [Content-Type].
     *
     * Note: synchronous. This is expensive, potentially blocking IO and
     * should be called off of the main thread.
     *
     * @param headers optional headers as a Map
     * @param json the JSON to POST
     * @return the response as a [JSONObject]
     */
    @Throws(IOException::class, NetworkException::class, JSONException::class)
    @VisibleForTesting
    internal fun postJson(url: String?, headers: Map<String, String>?, json: JSONObject?): JSONObject {
        val startTime = System.currentTimeMillis()

        var urlConnection: HttpURLConnection? = null
        var out: BufferedWriter? = null

        try {
            // A set url property overrides the argument. Otherwise URL(url) throws
            // MalformedURLException, an IOException, for a null or malformed string.
            val realURL = this.url ?: URL(url)
            // A plain http URL (a bus.server stand-in) gets a plain connection, without pinning.
            urlConnection = realURL.openConnection() as HttpURLConnection
            urlConnection.doOutput = true
            // A chunk length of 0 means the default size, so the body streams without a known
            // Content-Length.
            urlConnection.setChunkedStreamingMode(0)
            urlConnection.requestMethod = "POST"

            // This must run before the headers are set and before outputStream is opened, because
            // request properties apply only before connecting.
            if (urlConnection is HttpsURLConnection) urlConnection = applyPinning(urlConnection, realURL)

            val finalHeaders = buildHeaders(headers)
            for ((key, value) in finalHeaders) {
                urlConnection.setRequestProperty(key, value)
            }

            // Getting outputStream connects, so every request property must already be set.
            out = BufferedWriter(OutputStreamWriter(urlConnection.outputStream))

            if (json != null) {
                out.write(json.toString())
            }

            // Closed (not only flushed) before the response is read: the request body is complete.
            out.close()

            // Only 200 is success. Any other status, including other 2xx codes, is read from
            // errorStream and thrown as NetworkException.
            if (urlConnection.responseCode == HttpsURLConnection.HTTP_OK) {
                val stream = urlConnection.inputStream
                val streamContent = readStream(stream)
                val jsonContent = JSONObject(streamContent)

                // Logging uses the url argument, so nothing is logged when it is null, even if the
                // url property supplied the address.
                url?.let {
                    PrivacyLogger.newBuilder()
                            .withUri(it)
                            .withDuration(System.currentTimeMillis() - startTime)
                            .withResponseCode(urlConnection.responseCode)
                            .withResponse(streamContent)
                            .sendSecondary("privacy_network_success")
                }

                return jsonContent
            } else {
                val errorStream = urlConnection.errorStream
                val streamContent = if (errorStream != null) readStream(errorStream) else ""

                url?.let {
                    PrivacyLogger.newBuilder()
                            .withUri(it)
                            .withDuration(System.currentTimeMillis() - startTime)
                            .withResponseCode(urlConnection.responseCode)
                            .withResponse(streamContent)
                            .sendSecondary("privacy_network_failure")
                }

                throw NetworkException.create(streamContent, urlConnection.responseCode)
            }
        } finally {
            // out is still null if the failure came before the stream opened. The writer is closed
            // before the connection is disconnected.
            out?.close()
            urlConnection?.disconnect()
        }
    }

    /**
     * Returns the passed [HttpsURLConnection] unchanged when SSL pinning is
     * disabled. When it is enabled, the pinning configuration is loaded and
     * the call fails with a [NullPointerException].
     */
    @VisibleForTesting
    internal fun applyPinning(urlConnection: HttpsURLConnection, url: URL): HttpsURLConnection {
        if (!sslPinningEnabled) {
            // no pinning necessary
            DebugLog.debug(TAG, "SSL pinning is disabled")
            return urlConnection
        }

        DebugLog.debug(TAG, "SSL pinning is enabled")
        CertificatePinning.load()
        url.host
        // no pinned connection can be produced here, so the request fails
        throw NullPointerException()
    }

    /**
     * Sends a synchronous GET request to [url]. Accepts [headers]. This is
     * expensive, potentially blocking IO and should be called off of the
     * main thread.
     *
     * Use a queue on a worker thread to be sure that GETs happen
     * synchronously.
     *
     * @param url the URL to GET
     * @param headers the set of headers.
     * @return the JSON result as a [JSONObject]
     */
    @Throws(IOException::class, NetworkException::class, JSONException::class)
    fun getJson(url: String, headers: Map<String, String>?): JSONObject {
        val startTime = System.currentTimeMillis()

        var urlConnection: HttpURLConnection? = null

        try {
            val realURL = this.url ?: URL(url)
            // A plain http URL (a bus.server stand-in) gets a plain connection, without pinning.
            urlConnection = realURL.openConnection() as HttpURLConnection
            urlConnection.setChunkedStreamingMode(0)
            urlConnection.requestMethod = "GET"

            if (urlConnection is HttpsURLConnection) urlConnection = applyPinning(urlConnection, realURL)

            val finalHeaders = buildHeaders(headers)
            for ((key, value) in finalHeaders) {
                urlConnection.setRequestProperty(key, value)
            }

            val streamContent: String
            // Reading responseCode sends the request, so it must come after the headers.
            if (urlConnection.responseCode == HttpsURLConnection.HTTP_OK) {
                streamContent = readStream(urlConnection.inputStream)
                val json = JSONObject(streamContent)

                // This logs the passed url, not realURL, even when the url property overrides it.
                PrivacyLogger.newBuilder()
                        .withUri(url)
                        .withDuration(System.currentTimeMillis() - startTime)
                        .withResponseCode(urlConnection.responseCode)
                        .withResponse(streamContent)
                        .sendSecondary("privacy_network_success")

                return json
            } else {
                streamContent = urlConnection.errorStream?.let { readStream(it) } ?: ""

                PrivacyLogger.newBuilder()
                        .withUri(url)
                        .withDuration(System.currentTimeMillis() - startTime)
                        .withResponseCode(urlConnection.responseCode)
                        .withResponse(streamContent)
                        .sendSecondary("privacy_network_failure")

                throw NetworkException.create(streamContent, urlConnection.responseCode)
            }
        } finally {
            urlConnection?.disconnect()
        }
    }

    /**
     * Packages provided [headers] along with additional desired
     * privacy-servers headers to send with requests.
     *
     * This adds:
     * [Content-Type] application/json
     *
     * @return unmodifiable Map<String, String> of headers
     */
    @VisibleForTesting
    internal fun buildHeaders(headers: Map<String, String>?): Map<String, String> {
        if (headers == null) {
            // Returns an immutable single-entry map. Callers must not modify the result in either
            // branch.
            return Collections.singletonMap(
                    "Content-Type",
                    "application/json")
        }

        val extraHeaders = HashMap<String, String>()
        extraHeaders.putAll(headers)
        // This is set after putAll, so a caller's "Content-Type" is replaced. For example,
        // {"Content-Type":"text/plain","X":"1"} becomes
        // {"Content-Type":"application/json","X":"1"}. Keys are case-sensitive, so a caller's
        // "content-type" stays alongside it.
        extraHeaders["Content-Type"] = "application/json"

        return Collections.unmodifiableMap(extraHeaders)
    }

    /**
     * Helper method that reads the InputStream into a String.
     *
     * @param inputStream the stream to read
     * @return the String result
     */
    @Throws(IOException::class)
    @VisibleForTesting
    internal fun readStream(inputStream: InputStream?): String {
        val stringBuilder = StringBuilder()

        val br = BufferedReader(InputStreamReader(inputStream))
        try {
            // readLine strips line terminators and returns null at end of stream, which ends the
            // sequence. Lines are joined with no separator. An empty body yields "", which
            // JSONObject rejects with JSONException.
            for (line in generateSequence(br::readLine)) {
                stringBuilder.append(line)
            }
        } finally {
            br.close()
        }

        return stringBuilder.toString()
    }

    /** Custom exception for request errors with a response code  */
    class NetworkException(message: String?, val statusCode: Int) : Exception(message) {

        init {
            // Every instance logs its message on construction, including those built through
            // create.
            if (message != null) {
                Log.e(TAG, message)
            }
        }

        companion object {
            @Throws(IOException::class)
            fun create(message: String?, statusCode: Int): NetworkException {
                // Locale.US keeps the digits ASCII. For example, create("bad", 500) gives "Network
                // error, code: 500, message:bad", and a null message gives "message:null".
                val decoratedMessage = String.format(
                        Locale.US,
                        "Network error, code: %d, message:%s",
                        statusCode,
                        message)

                return NetworkException(decoratedMessage, statusCode)
            }
        }
    }
}
