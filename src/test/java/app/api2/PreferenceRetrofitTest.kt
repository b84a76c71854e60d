/*
 * Checks that the API from PreferenceRetrofit.createApi turns an HTTP error answer into a failed
 * Result whose exception is a PreferenceException carrying the matching ErrorCode.
 */
package app.api2

import android.app.Application
import app.TestEnvironment
import com.quatador.mobile.client.android.abu.bus.model.preference.ErrorCode
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PreferenceRetrofitTest {

    /**
     * Starts a server on a free local port that answers every path with the given status and body,
     * calls getCrumb against it, and returns the error code. The finally block stops the server
     * even when the call or the cast fails.
     */
    private fun errorOf(status: Int, body: String): ErrorCode {
        TestEnvironment.setUp(RuntimeEnvironment.getApplication())
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            val api = PreferenceRetrofit.createApi("http://127.0.0.1:${server.address.port}/")
            val result = runBlocking { api.getCrumb() }
            // A successful result, or any other exception type, makes this cast throw and fails
            // the test.
            return (result.exceptionOrNull() as PreferenceException).error
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun errorBodiesBecomePreferenceExceptions() {
        // A JSON error body whose code is 413 maps to OverLimit, and a 500 whose body is not JSON
        // maps to ParseFail.
        assertEquals(ErrorCode.OverLimit, errorOf(413, """{"error":{"code":"413","message":"too many"}}"""))
        assertEquals(ErrorCode.ParseFail, errorOf(500, "not json"))
    }
}
