/*
 * Builds and lazily caches OkHttp clients that share one base interceptor chain and differ only in
 * the interceptors added after it, and offers blocking GET helpers. newClientBuilder supplies the
 * headers, common and optional telemetry interceptors, and each lazy property appends its own
 * interceptors and builds its client once, on first access. fetch passes through to executeRequest
 * with no extra headers, and executeRequest runs the call synchronously on the calling thread.
 */
package app.network

import android.util.Pair
import androidx.annotation.WorkerThread
import androidx.compose.runtime.internal.StabilityInferred
import app.extensions.trackLoyaltyPlantResult
import app.telemetry.Telemetry
import app.analytics.EventBuilder
import app.requests.toRetrofitRequestScheme
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import app.interceptors.CacheInterceptor
import app.interceptors.CommonInterceptor
import app.interceptors.HeadersInterceptor
import app.interceptors.LoggingInterceptor
import app.interceptors.RetryInterceptor

/**
 * Client 工程
 */
@StabilityInferred(parameters = 0)
object ClientFactory {

	/** 普通 Client */
	val plainClient: OkHttpClient by lazy { newClientBuilder().build() }

	/** 默认 Client */
	val defaultClient: OkHttpClient by lazy {
		newClientBuilder()
			.addInterceptor(LoggingInterceptor())
			.build()
	}

	/** 记录日志 Client */
	val loggingClient: OkHttpClient by lazy {
		// The logging callback passes each request, with a fresh EventBuilder, to
		// toRetrofitRequestScheme and tracks the result.
		newClientBuilder()
			.addInterceptor(LoggingInterceptor { request -> toRetrofitRequestScheme(EventBuilder(), request).trackLoyaltyPlantResult() })
			.build()
	}

	/** 完整 Client */
	val fullClient: OkHttpClient by lazy {
		// OkHttp runs application interceptors in the order they were added, so logging runs after
		// the base interceptors and before retry and cache.
		newClientBuilder()
			.addInterceptor(LoggingInterceptor())
			.addInterceptor(RetryInterceptor())
			.addInterceptor(CacheInterceptor())
			.build()
	}

	/**
	 * 获取Client构造器
	 */
	private fun newClientBuilder(): OkHttpClient.Builder {
		// The telemetry interceptor is read when a client is first built, so one set after a
		// client's first access never reaches that cached client.
		return OkHttpClient.Builder()
			.addInterceptor(HeadersInterceptor())
			.addInterceptor(CommonInterceptor())
			.apply { Telemetry.interceptor?.let { addInterceptor(it) } }
	}

	@JvmStatic
	@WorkerThread
	@Throws(IOException::class)
	fun fetch(client: OkHttpClient = plainClient, url: String): Response {
		// Because client has a default and comes before url, callers pass url by name to get
		// plainClient.
		return executeRequest(client, url, null)
	}

	@WorkerThread
	@Throws(IOException::class)
	fun executeRequest(client: OkHttpClient = plainClient, url: String, headers: List<Pair<String, String>>?): Response {
		// With a null or empty list no headers are added, and since header() replaces an earlier
		// value, a repeated name keeps the last pair.
		val request = Request.Builder()
			.get()
			.url(url)
			.also { builder ->
				headers?.forEach { pair -> builder.header(pair.first, pair.second) }
			}
			.build()

		// execute() blocks until the response arrives, throws IOException on network failure, and
		// leaves closing the Response to the caller.
		return client.newCall(request).execute()
	}
}
