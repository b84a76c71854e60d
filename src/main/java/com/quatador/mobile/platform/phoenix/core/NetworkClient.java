package com.quatador.mobile.platform.phoenix.core;

import client.ClientBuilderFactory;
import strings.StringUtils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Singleton wrapper around the shared OkHttp client that validates URLs and maps network
 * failures to error codes.
 */
@SuppressWarnings({"TryFinallyCanBeTryWithResources", "WeakerAccess"})
public class NetworkClient {
    private volatile OkHttpClient client;
    // getInstance reads this without locking and calls initialize only while it is null;
    // initialize checks again under the class lock, so one client is built.
    private static volatile NetworkClient instance;

    private NetworkClient(final Context context) {
        client = createHttpClient(context);
    }

    private synchronized static void initialize(Context context) {
        if (instance == null) {
            instance = new NetworkClient(context);
        }
    }

    private OkHttpClient createHttpClient(Context context) {
        // The cache size, in bytes, comes from an integer resource; the cache lives in the app's
        // cache directory.
        long cacheSize = context.getResources().getInteger(IntResources.httpCacheSize);
        Cache cache = new Cache(context.getCacheDir(), cacheSize);

        return ClientBuilderFactory.createBuilder()
                .addNetworkInterceptor(NetworkInterceptors.createInterceptor(context, 0))
                .cache(cache)
                .build();
    }

    // The context matters only on the first call; later calls return the existing instance
    // whatever context they pass.
    public static NetworkClient getInstance(Context context) {
        if (instance == null) {
            initialize(context);
        }

        return instance;
    }

    @NonNull
    private static RequestBody buildMultipartBody(@NonNull List<MultipartPart> parts) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        for (MultipartPart part : parts) {
            // A part with a file name is sent as a file part with its body; otherwise a part with
            // a value becomes a plain field. A part with neither is skipped.
            if (MultipartPart.getFileName(part) != null) {
                builder.addFormDataPart(MultipartPart.getName(part), MultipartPart.getFileName(part), MultipartPart.getBody(part));
            } else if (MultipartPart.getValue(part) != null) {
                builder.addFormDataPart(MultipartPart.getName(part), MultipartPart.getValue(part));
            }
        }
        return builder.build();
    }

    /**
     * Check to see if airplane mode is activated
     */
    @SuppressWarnings("deprecation")
    static boolean isAirplaneModeOn(Context context) {
        // A missing setting reads as 0, which counts as off.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) == 1;
    }

    /**
     * Check to see if we're connected to network
     */
    static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected = false;

        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // Connecting counts as connected; no ConnectivityManager or no active network counts
            // as offline.
            isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        }

        return isConnected;
    }

    // Parse the provided URL string into a URI and check that its host is not empty.
    private static boolean isNonIpHost(final String urlstring) {
        // A string that does not parse as a URI, or parses with no host, fails.
        try {
            URI url = new URI(urlstring);

            return !(StringUtils.isEmpty(url.getHost()));
        } catch (URISyntaxException e) {
            return false;
        }
    }

    // Check whether the supplied URL string is not empty, uses the https scheme
    // and has a host.
    static boolean isValidHttpsUrl(final String urlstring) {
        if (StringUtils.isEmpty(urlstring)) {
            return false;
        }
        // The scheme is checked before the host is parsed, so http URLs fail without parsing,
        // except those of a bus.server stand-in.
        if (!URLUtil.isHttpsUrl(urlstring) && !(AuthSession.SERVER != null && urlstring.startsWith(AuthSession.SERVER.toString()))) {
            return false;
        }

        return isNonIpHost(urlstring);
    }

    // onSuccess gets the body of a 200 response. onError gets a negative local code, plus an
    // HttpResponseException only for a non-200 response.
    interface ResponseCallback {
        void onSuccess(String body);
        void onError(int error, HttpResponseException httpResponseException);
    }

    /**
     * Posts a form to the server in the background.
     *
     * @param headers - optionally provide headers to the request
     */
    void postFormAsync(final Context context, final String url, final Map<String, String> headers, final String form,
                       final ResponseCallback callback) {
        /* check to see if we constructed a valid URL */
        if (!isValidHttpsUrl(url)) {
            // -50 means the URL failed validation; the same code is used when a response has no
            // body.
            callback.onError(-50, null);
            return;
        }
        if (!isNetworkConnected(context)) {
            // -24 means offline before sending; a transport failure in onFailure uses it too.
            callback.onError(-24, null);
            return;
        }

        Headers.Builder headerBuilder = new Headers.Builder();
        if (!StringUtils.isEmpty(headers)) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                headerBuilder.add(entry.getKey(), entry.getValue());
            }
        }
        Request request = new Request.Builder()
                .url(url)
                .headers(headerBuilder.build())
                .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), form))
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                            callback.onError(-24, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int responseStatusCode = response.code();

                // Read the response body into a string
                ResponseBody body = response.body();
                if (body == null) {
                    callback.onError(-50, null);
                    return;
                }

                // Only 200 counts as success; any other status, other 2xx included, yields -40
                // with the status and body.
                String bodyString = body.string();
                if (responseStatusCode == HttpURLConnection.HTTP_OK) {
                    callback.onSuccess(bodyString);
                } else {
                    callback.onError(-40, new HttpResponseException(responseStatusCode, "Non 200 response from server", bodyString));
                }
            }
        });
    }

    /**
     * Call the poster server/api with form data and expect only a status code response
     */
    int postFormForCode(final Context context, final String url, @Nullable final Map<String, String> headers, @NonNull final Map<String, String> parameters)
            throws HttpResponseException {
        /* check to see if we constructed a valid URL */
        if (!isValidHttpsUrl(url)) {
            // 2400 means the URL failed validation; nothing is sent.
            throw new HttpResponseException(2400, "Input url is invalid.", null);
        }

        Headers.Builder headerBuilder = new Headers.Builder();
        if (!StringUtils.isEmpty(headers)) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                headerBuilder.add(entry.getKey(), entry.getValue());
            }
        }
        final String query = BaseUri.encodeQuery(parameters);
        // If the parameters cannot be encoded, 2200 is thrown before any request is sent.
        if (query == null) {
            throw new HttpResponseException(2200, context.getString(StringResourceIds.genericError));
        }

        final Response response = execute(context, new Request.Builder()
                .url(url)
                .headers(headerBuilder.build())
                .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), query))
                .build());

        // execute throws for most failures, so this is a 2xx code or 400.
        response.close();
        return response.code();
    }

    /**
     * Posts an empty form with the given headers and returns the response body.
     */
    String postFormForBody(final Context context, final String url, final Headers headers)
            throws HttpResponseException {
        /* check to see if we constructed a valid URL */
        if (!isValidHttpsUrl(url)) {
            throw new HttpResponseException(2400, "Input url is invalid.", null);
        }

        Headers formHeaders = headers.newBuilder().add("content-type", "application/x-www-form-urlencoded").build();
        final Response response = execute(context, new Request.Builder()
                .url(url)
                .headers(formHeaders)
                .post(RequestBody.create(null, new byte[0]))
                .build());

        // May return null when the response has no body.
        return readBody(response);
    }

    /**
     * Call the poster server/api with JSON data and expect only the response body in a json formatted string
     *
     * @param headers - optionally provide headers to the request
     */
    String postJson(final Context context, final String url, @Nullable final Map<String, String> headers, final String json)
            throws HttpResponseException {
        /* check to see if we constructed a valid URL */
        if (!isValidHttpsUrl(url)) {
            throw new HttpResponseException(2400, "Input url is invalid.", null);
        }

        Map<String, String> localMap;
        if (headers == null) {
            localMap = new HashMap<>();
        }
        else {
            localMap = headers;
        }
        final Response response = execute(context, new Request.Builder()
                .url(url)
                .headers(Headers.of(localMap))
                .post(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), json))
                .build());

        // A 204 returns null before the content type is checked.
        if (response.code() == HttpURLConnection.HTTP_NO_CONTENT) {
            response.close();
            return null;
        }

        String contentType = null;
        if (response.header("Content-Type") != null) {
            contentType = response.header("Content-Type").toLowerCase();
        }
        // The lower-cased Content-Type must start with application/json, parameters after it
        // allowed; a missing header or any other type throws 2200.
        if (StringUtils.isEmpty(contentType) || contentType.indexOf("application/json") != 0) {
            response.close();
            throw new HttpResponseException(2200, context.getString(StringResourceIds.genericError));
        }

        return readBody(response);
    }

    /**
     * Call the poster server/api with JSON data and expect only a status code response
     */
    int postJsonForCode(final Context context, final String url, @Nullable final Map<String, String> headers, final String json)
            throws HttpResponseException {
        /* check to see if we constructed a valid URL */
        if (!isValidHttpsUrl(url)) {
            throw new HttpResponseException(2400, "Input url is invalid.", null);
        }

        Map<String, String> localMap;
        if (headers == null) {
            localMap = new HashMap<>();
        }
        else {
            localMap = headers;
        }
        final Response response = execute(context, new Request.Builder()
                .url(url)
                .headers(Headers.of(localMap))
                .post(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), json))
                .build());

        response.close();
        return response.code();
    }

    String postMultipart(final Context context, final Uri url, @Nullable final Map<String, String> extraHeaders, @NonNull final List<MultipartPart> parts)
            throws HttpResponseException
    {
        if (!isValidHttpsUrl(url.toString())) {
            throw new HttpResponseException(2400, "Input url is invalid.", null);
        }

        // A request with no parts is rejected with 2306 before anything is sent.
        if (StringUtils.isEmpty(parts)) {
            throw new HttpResponseException(2306, "Multipart body must have at least one part", null);
        }

        // Null extra headers become an empty map.
        final Map<String, String> localMap = extraHeaders == null ? new HashMap<>() : extraHeaders;

        final Headers headers = Headers.of(localMap);
        final Response response = execute(context, new Request.Builder().headers(headers).url(url.toString())
                .post(buildMultipartBody(parts))
                .build());

        return readBody(response);
    }

    /**
     * Executes a call to the network if possible. The central error mapping is performed by this function.
     * A 400 response is returned to the caller; other unsuccessful responses throw.
     */
    Response execute(final Context context, Request request)
            throws HttpResponseException
    {
        // Offline checks run before the call: airplane mode gives 2303, any other offline state
        // 2300.
        if (!isNetworkConnected(context)) {
            if (isAirplaneModeOn(context)) {
                throw new HttpResponseException(2303, context.getString(StringResourceIds.airplaneModeError));
            } else {
                throw new HttpResponseException(2300, context.getString(StringResourceIds.networkError));
            }
        }

        Response response;
        try {
            response = client.newCall(request).execute();
        } catch (SSLHandshakeException sslHandshakeException) {
            throw new HttpResponseException(2302, context.getString(StringResourceIds.sslHandshakeError));
        } catch (SSLPeerUnverifiedException sslPeerUnverifiedException) {
            throw new HttpResponseException(2301, context.getString(StringResourceIds.sslPeerUnverifiedError));
        } catch (SocketTimeoutException | SocketException socketTimeoutException) {
            // Timeouts and other socket errors give 2304.
            throw new HttpResponseException(2304, context.getString(StringResourceIds.networkError));
        } catch (IOException ioException) {
            // Catch-all, more or less.
            throw new HttpResponseException(2200, context.getString(StringResourceIds.genericError));
        }

        // 401 and 403 keep their status so callers can exchange the identity and retry; 408 and
        // 504 keep their status with a network message; 400 falls through and is returned; every
        // other failure becomes 2200.
        if (!response.isSuccessful()) {
            int code = response.code();
            if (code != HttpURLConnection.HTTP_BAD_REQUEST) {
                response.close();
            }
            switch (code) {
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                case HttpURLConnection.HTTP_FORBIDDEN:
                    throw new HttpResponseException(code, response.message());
                case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                    throw new HttpResponseException(code, context.getString(StringResourceIds.networkError));
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    break;
                default:
                    throw new HttpResponseException(2200, context.getString(StringResourceIds.genericError));
            }
        }

        return response;
    }

    /**
     * Internal accessor for the OkHttp client.
     *
     * @return An internal OkHttp client with initial configuration.
     */
    public OkHttpClient getOkHttpClient() {
        return this.client;
    }

    /**
     * Reads the response body and returns it as a string. Terminates the response after reading.
     *
     * @param response Response object to be read.
     * @return String containing the response body.
     * @throws HttpResponseException Any internal errors.
     */
    String readBody(final Response response)
            throws HttpResponseException
    {
        String bodyString = null;
        ResponseBody body = response.body();
        if (body != null) {
            try {
                bodyString = body.string();
            } catch (IOException e) {
                throw new HttpResponseException(2200, null);
            } finally {
                // The body is closed whether or not reading succeeds; a read failure throws 2200.
                body.close();
            }
        }
        return bodyString;
    }

    // Either a file part (name, file name, body) or a field (name, value). buildMultipartBody
    // checks the file name first.
    static class MultipartPart {
        private String name;
        private String fileName;
        private RequestBody body;
        private String value;

        MultipartPart(@NonNull String name, @NonNull String fileName, @NonNull RequestBody body) {
            this.name = name;
            this.fileName = fileName;
            this.body = body;
        }

        // Equivalent to a multipart/form-data field
        MultipartPart(@NonNull String name, @NonNull String value) {
            this.name = name;
            this.value = value;
        }

        static String getFileName(MultipartPart multipartPart) {
            return multipartPart.fileName;
        }

        static String getName(MultipartPart multipartPart) {
            return multipartPart.name;
        }

        static RequestBody getBody(MultipartPart multipartPart) {
            return multipartPart.body;
        }

        static String getValue(MultipartPart multipartPart) {
            return multipartPart.value;
        }
    }
}
