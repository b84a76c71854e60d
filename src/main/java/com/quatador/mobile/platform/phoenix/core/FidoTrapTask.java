/*
 * Fetches an account's FIDO trap configuration on a background thread and reports it through
 * TrapCallback. doInBackground reads the arguments, checks that the account is active and has an
 * identity access token, waits up to a minute for credentials, then calls fetchTraps. fetchTraps
 * asks the FIDO API whether a user-verifying platform authenticator exists, blocking until it
 * answers, and sends that flag in the trap URL. It then posts an empty form and parses the body
 * into a TrapConfig. A first 401 or 403 leads to refreshAndRetry, which exchanges the identity and
 * calls fetchTraps once more with retry disabled.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ConditionVariable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.android.gms.fido.fido2.Fido2ApiClient;
import com.google.android.gms.tasks.Task;

import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;

import org.json.JSONException;

/**
 * Fetches the FIDO trap configuration for an account. If the request is rejected with 401 or 403,
 * the identity is exchanged once and the request is retried.
 */
@SuppressWarnings("WeakerAccess") class FidoTrapTask extends AsyncTask<Object, Void, Void> {
    /**
     * One minute, so 60 seconds; used only for the first credential wait in doInBackground.
     */
    private final static long timeoutSeconds = TimeUnit.MINUTES.toSeconds(1);
    private final TrapCallback callback;

    /**
     * Both methods are called directly on whatever thread runs fetchTraps or the exchangeIdentity
     * callback, never through onPostExecute. Error code 2 means a missing or inactive account or
     * an empty identity token, and 1 means the body was not valid JSON. Any other code is the
     * HttpResponseException code.
     */
    interface TrapCallback {
        void onSuccess(final TrapConfig trap);
        void onError(final int errorCode);
    }

    FidoTrapTask(@NonNull TrapCallback callback) {
        this.callback = callback;
    }

    private String buildTrapUrl(final Context context, final boolean isPaSupported, final AuthSession authSession) {
        Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .authority(authSession.getAuthority())
                .appendEncodedPath("api/v1/users/me/settings/authentication/traps")
                .appendQueryParameter("context", "mobile")
                .appendQueryParameter("isPaSupported", String.valueOf(isPaSupported));
        return new BaseUri(builder).setUriBuilder(context).build().toString();
    }

    /**
     * The result is overwritten only for a successful task with a non-null value, so a failed
     * query keeps the caller's false. The condition is opened in every case, so the thread blocked
     * in queryPlatformAuthenticator is always released once the task completes.
     */
    private static void storeAvailability(boolean[] result, ConditionVariable conditionVariable, Task<Boolean> pendingResult) {
        if (pendingResult.isSuccessful() && pendingResult.getResult() != null) {
            result[0] = pendingResult.getResult();
        }
        conditionVariable.open();
    }

    @Override
    protected Void doInBackground(final Object... tasks) {
        // The arguments are positional: [0] Context, [1] user name and an optional [2] client id.
        // When the client id is absent or not a String, it becomes "", which is passed on to
        // ClientRegistry.
        final Context context = (Context) tasks[0];
        final String userName = (String) tasks[1];
        final String clientId = tasks.length > 2 && tasks [2] instanceof String ? (String) tasks[2] : "";

        final AccountSession account = (AccountSession) AuthManagerImpl.getInstance(context).getAccountById(userName);
        if (account == null || !account.isActive() || TextUtils.isEmpty(account.getIdentityAccessToken())) {
            callback.onError(2);
            return null;
        }

        // This wait uses the full timeout only here; fetchTraps repeats it with 0 on the first
        // attempt.
        account.waitForCredentials(context, timeoutSeconds);
        fetchTraps(context, userName, true, clientId);

        return null;
    }

    @VisibleForTesting
    Fido2ApiClient createFido2Client(final Context context) {
        return com.google.android.gms.fido.Fido.getFido2ApiClient(context);
    }

    @VisibleForTesting
    Headers buildHeaders(final Context context, final AccountSession account) {
        // The account's auth headers are copied into an OkHttp builder and DebugBucketHeaders may
        // add a bucket header. postFormForBody later appends the form content type.
        return DebugBucketHeaders.addBucketHeader(context, Headers.of(account.getAuthHeaders(context)).newBuilder());
    }

    @VisibleForTesting
    void refreshAndRetry(final Context context, final String userName, final String clientId) {
        // The account is looked up and checked again because the exchange needs an active account
        // with a token. Passing false to fetchTraps means a second 401 or 403 goes to onError
        // instead of starting another exchange.
        AccountSession account = (AccountSession) AuthManagerImpl.getInstance(context).getAccountById(userName);
        if (account == null || !account.isActive() || TextUtils.isEmpty(account.getIdentityAccessToken())) {
            callback.onError(2);
            return;
        }

        account.exchangeIdentity(context, new SuccessCallback() {
            @Override
            public void onSuccess() {
                fetchTraps(context, userName, false, clientId);
            }

            @Override
            public void onError(int errorCode) {
                callback.onError(errorCode);
            }
        });
    }

    @VisibleForTesting
    boolean isPlatformAuthenticatorAvailable() {
        return FidoCredentialProvider.isFidoApiAvailable("isUserVerifyingPlatformAuthenticatorAvailable");
    }

    @VisibleForTesting
    void fetchTraps(final Context context, final String userName, boolean canRetry, final String clientId) {
        // The client id chooses the session whose authority becomes the host of the trap URL.
        AuthSession authSession = ClientRegistry.INSTANCE.getClient(context, clientId);

        AccountSession account = (AccountSession) AuthManagerImpl.getInstance(context).getAccountById(userName);
        if (account == null || !account.isActive() || TextUtils.isEmpty(account.getIdentityAccessToken())) {
            callback.onError(2);
            return;
        }
        if (canRetry) {
            // Only the first attempt waits; the retry runs after exchangeIdentity has succeeded.
            account.waitForCredentials(context, 0L);
        }

        // Ask whether a user-verifying platform authenticator is available; this blocks until
        // the answer arrives, so it must not run on the UI thread.
        boolean[] queryResult = { false };
        // A one-element array lets the completion listener's lambda write the answer back into
        // this method.
        queryPlatformAuthenticator(context, queryResult);

        try {
            String trapUrl = buildTrapUrl(context, queryResult[0], authSession);
            // This throws HttpResponseException for an invalid URL (2400), for connectivity and
            // TLS failures, and for most non-2xx responses. A 401 or 403 keeps its own code, which
            // is what the retry check below relies on.
            String trapBody = NetworkClient.getInstance(context).postFormForBody(context, trapUrl, buildHeaders(context, account));

            TrapConfig trapConfig = TrapConfig.parse(trapBody);
            callback.onSuccess(trapConfig);
        } catch (HttpResponseException e) {
            int  responseCode = e.getResponseCode();
            // Retry happens only on the first attempt and only for 401 or 403. For example, a 503
            // is mapped by execute to 2200 and passed to onError unchanged.
            if (canRetry && (HttpURLConnection.HTTP_FORBIDDEN == responseCode || HttpURLConnection.HTTP_UNAUTHORIZED == responseCode)) {
                refreshAndRetry(context, userName, clientId);
            } else {
                callback.onError(responseCode);
            }
        } catch (JSONException e) {
            callback.onError(1);
        }
    }

    /**
     * Checks whether isUserVerifyingPlatformAuthenticatorAvailable() reports an available
     * authenticator and stores the answer in the first element of result.
     *
     * This blocks until the FIDO API completes, so it must not run on the UI thread. The caller
     * should initialize result to false; it stays false when the FIDO API is unavailable or fails.
     *
     * @param result the container on which the result will be set
     */
    @VisibleForTesting
    void queryPlatformAuthenticator(final Context context, boolean[] result) {
        // If the FIDO API is not available, the flag stays false, an analytics error is logged,
        // and the trap request still goes ahead with isPaSupported=false.
        if (!isPlatformAuthenticatorAvailable()) {
            result[0] = false;
            AnalyticsLogger.getInstance().logErrorMessage(
                    "phnx_fido_api_unavailable",
                    "phnx_fido_api_unavailable_trap"
            );
            return;
        }

        Fido2ApiClient client = createFido2Client(context);
        Task<Boolean> pending = client.isUserVerifyingPlatformAuthenticatorAvailable();

        ConditionVariable conditionVariable = new ConditionVariable();
        pending.addOnCompleteListener(pendingResult -> storeAvailability(result, conditionVariable, pendingResult));

        // block() has no timeout, so this thread resumes only after the task's completion listener
        // opens the condition.
        conditionVariable.block();
    }
}
