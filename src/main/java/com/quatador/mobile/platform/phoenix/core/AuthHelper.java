/*
 * Runs OAuth sign-in and token flows on top of AppAuth and NetworkClient. An instance builds an
 * authorization request from custom parameters, or restores one from a Bundle. initAppAuth must
 * create the AuthorizationService before handleAuthResponse turns the redirect Uri into a code
 * exchange, and dispose releases that service afterwards. A successful code exchange leads to a
 * second token-exchange POST for identity credentials, and completeExchangeCredentials then stores
 * the account and reports through ResultCallback. The static methods POST form-encoded exchange,
 * refresh and revoke requests to AuthSession endpoints; their responses pass through the handle*
 * methods, which parse a TokenResponse, log missing fields as a summed code, and map HTTP and
 * OAuth errors to negative TokenCallback codes.
 */
package com.quatador.mobile.platform.phoenix.core;

import net.openid.appauth.connectivity.DefaultConnectionBuilder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance state covers a single interactive sign-in: the request built or restored by a
 * constructor, and the AppAuth service created by initAppAuth. Everything else is static and works
 * from a Context and an AuthSession passed in.
 */
class AuthHelper {
    /**
     * buildAuthRequest takes this key out of the custom parameters and sets it through the
     * builder, defaulting to "login".
     */
    private static final String KEY_PROMPT = "prompt";
    /**
     * Taken out of the custom parameters as well, and applied as a login hint only when it is
     * non-empty.
     */
    private static final String KEY_LOGIN_HINT = "login_hint";

    /**
     * Bundle key shared by saveAuthRequestState, which writes the serialized request, and the
     * Bundle constructor, which reads it back.
     */
    private static final String SAVED_AUTH_REQUEST_KEY = "SAVED_AUTH_REQUEST_KEY";

    /**
     * Assigned only as a side effect of buildAuthRequest, so it stays null when the instance comes
     * from the Bundle constructor.
     */
    private AuthorizationRequest.Builder authRequestBuilder;

    /**
     * Null until initAppAuth runs. exchangeAuthCode calls it without a null check, so initAppAuth
     * must come before any auth response is handled.
     */
    AuthorizationService authService;

    /**
     * The request that handleAuthResponse binds the redirect Uri to when it builds the
     * AuthorizationResponse.
     */
    AuthorizationRequest authRequest;


    /**
     * The strictest response handler: each of access token, refresh token, device secret, cookies
     * and id token must be non-empty, otherwise the exchange fails with -21 and the parsed
     * response is never delivered.
     */
    @VisibleForTesting
    static void handleAsdkToPhnxTokens(final String response, TokenCallback tokenCallback) {
        final String publicErrorCode = "asdk_to_phnx_sso_server_response_error";
        try {
            TokenResponse tokenResponse = TokenResponse.parse(response);

            // Each missing field adds its own power of ten: access token 1, refresh token 10,
            // device secret 100, cookies 1000. For example, a response missing the refresh token
            // and cookies gives 1010 with the message " & refresh_token & cookies".
            long publicErrorMsgCode = 0L;
            String publicErrorMsg = "";

            boolean missingAccessToken = false;
            boolean missingCookies = false;
            boolean missingIdToken = false;
            boolean missingDeviceSecret = false;
            boolean missingRefreshToken = false;

            if (TextUtils.isEmpty(tokenResponse.accessToken)) {
                missingAccessToken = true;
                publicErrorMsgCode += 1;
                publicErrorMsg += "access_token";
            }
            if (TextUtils.isEmpty(tokenResponse.refreshToken)) {
                missingRefreshToken = true;
                publicErrorMsgCode += 10;
                publicErrorMsg += " & refresh_token";
            }
            if (TextUtils.isEmpty(tokenResponse.deviceSecret)) {
                missingDeviceSecret = true;
                publicErrorMsgCode += 100;
                publicErrorMsg += " & device_secret";
            }
            if (TextUtils.isEmpty(tokenResponse.cookies)) {
                missingCookies = true;
                publicErrorMsgCode += 1000;
                publicErrorMsg += " & cookies";
            }
            // a missing id token fails the exchange but is not part of the error code
            if (TextUtils.isEmpty(tokenResponse.idToken)) {
                missingIdToken = true;
            }

            // Only a response in which every checked field is present reaches onTokenReceived. A
            // response missing only the id token logs error_code "0" with an empty message and
            // still fails.
            if (missingAccessToken || missingCookies || missingRefreshToken || missingDeviceSecret || missingIdToken) {
                Map<String, Object> data = new HashMap<>();
                data.put("error_code", String.valueOf(publicErrorMsgCode));
                data.put("p_e_msg", publicErrorMsg);
                AnalyticsLogger.getInstance().logEvent(publicErrorCode, data);
                tokenCallback.onFailure(-21);
            } else {
                tokenCallback.onTokenReceived(tokenResponse);
            }
        } catch (JSONException e) {
            // A body that TokenResponse.parse cannot read is logged with error code 2 and reported
            // as -21.
            String errorMessage = "response_parse_failure: " + e.getMessage();
            AnalyticsLogger.getInstance().logError(publicErrorCode, 2, errorMessage);
            tokenCallback.onFailure(-21);
        }
    }

    /**
     * Handle the response from phoenix server and call the token callback with respective tokenResponse
     * @param response string from phoenix server
     * @param tokenCallback callback for token received and failure response
     */
    @VisibleForTesting
    static void handlePhnxToPhnxTokens(final String response, TokenCallback tokenCallback) {
        final String publicErrorCode = "phnx_to_phnx_sso_server_response_error";
        try {
            TokenResponse tokenResponse = TokenResponse.parse(response);


            // Same digit scheme as handleAsdkToPhnxTokens. The id token is not checked here, so
            // its absence neither fails the call nor shows in the code.
            long publicErrorMsgCode = 0L;
            String publicErrorMsg = "";

            boolean missingAccessToken = false;
            boolean missingCookies = false;
            boolean missingDeviceSecret = false;
            boolean missingRefreshToken = false;

            if (TextUtils.isEmpty(tokenResponse.accessToken)) {
                missingAccessToken = true;
                publicErrorMsgCode += 1;
                publicErrorMsg += "access_token";
            }
            if (TextUtils.isEmpty(tokenResponse.refreshToken)) {
                missingRefreshToken = true;
                publicErrorMsgCode += 10;
                publicErrorMsg += " & refresh_token";
            }
            if (TextUtils.isEmpty(tokenResponse.deviceSecret)) {
                missingDeviceSecret = true;
                publicErrorMsgCode += 100;
                publicErrorMsg += " & device_secret";
            }
            if (TextUtils.isEmpty(tokenResponse.cookies)) {
                missingCookies = true;
                publicErrorMsgCode += 1000;
                publicErrorMsg += " & cookies";
            }

            // The analytics event is only a record; the code and message carry the same values as
            // in the strict handler, e.g. 1 and "access_token" when only the access token is
            // missing.
            if (missingAccessToken || missingCookies || missingRefreshToken || missingDeviceSecret) {
                Map<String, Object> data = new HashMap<>();
                data.put("error_code", String.valueOf(publicErrorMsgCode));
                data.put("p_e_msg", publicErrorMsg);
                AnalyticsLogger.getInstance().logEvent(publicErrorCode, data);
            }
            // NOTE that in case of error, the callback is still called with partial data.
            tokenCallback.onTokenReceived(tokenResponse);
        } catch (JSONException e) {
            String errorMessage = "response_parse_failure: " + e.getMessage();
            AnalyticsLogger.getInstance().logError(publicErrorCode, 2, errorMessage);
            // Only a parse failure stops delivery; it is reported as -21.
            tokenCallback.onFailure(-21);
        }
    }

    /**
     * Handle an error response from a token request. Error code -40 is examined together with
     * the http response, every other error code is passed to the callback unchanged.
     * @param errorCode error code from the server
     * @param httpResponseException exception containing the response body
     * @param tokenCallback callback to call when an failure response is received
     */
    @VisibleForTesting
    static void handleRefreshError(final int errorCode, HttpResponseException httpResponseException, TokenCallback tokenCallback) {
        // Both keys are shared with handleServerErrorBody, so refresh and exchange failures are
        // logged under the same two analytics names whichever request produced them.
        AnalyticsLogger analyticsLogger = AnalyticsLogger.getInstance();
        final String clientErrorKey = "phnx_refresh_token_client_error";
        final String serverErrorKey = "phnx_refresh_token_server_error";

        // Only -40 carries an HTTP error response to inspect. Any other code, for example -24, is
        // forwarded unchanged.
        if (-40 != errorCode) {
            //Just raise the error to the caller.
            tokenCallback.onFailure(errorCode);
            return;
        }
        // -40 without an exception cannot be classified, so it is logged as client error 4 and
        // mapped to the generic -50.
        if(null == httpResponseException) {
            analyticsLogger.logError(clientErrorKey, 4,
                    "An error from the server was encountered but no exception information was captured");
            tokenCallback.onFailure(-50);
            return;
        }
        // The truncated body is used only in log text; a 2500-character body is logged as its
        // first 1000 characters. handleServerErrorBody parses the full body again from the
        // exception.
        String errorBody = httpResponseException.getResponseBody();
        //Truncate errorBody to 1000 characters
        errorBody = (null != errorBody) ? errorBody.substring(0, Math.min(errorBody.length(), 1000)) : null;
        // 400 is read as an OAuth error body. Statuses 500 to 599 become -25, the retry-later
        // code. Anything else, such as 401 or 404, becomes -50.
        if(400 == httpResponseException.getResponseCode()) {
            //Read the error from the response body
            handleServerErrorBody(errorBody, httpResponseException, tokenCallback);
        } else if(httpResponseException.getResponseCode() >= 500 && httpResponseException.getResponseCode() < 600) {
            analyticsLogger.logError(serverErrorKey, 11,
                    "Http 5xx code (retry later) encountered. Http status: " +
                            httpResponseException.getResponseCode()
                            + " Response Body: " + errorBody);
            tokenCallback.onFailure(-25);
        } else {
            analyticsLogger.logError(serverErrorKey, 6,
                    "Unrecognized http status code. Http status: " +
                            httpResponseException.getResponseCode()
                            + " Response Body: " + errorBody);
            tokenCallback.onFailure(-50);
        }
    }

    /**
     * Maps the OAuth "error" field of a 400 body to callback codes: invalid_request -20,
     * invalid_client -50, invalid_grant -21, unauthorized_client -22, unsupported_grant_type -50,
     * invalid_scope -23, INVALID_DEVICE_SECRET -21, and any other value -21.
     */
    @VisibleForTesting
    static void handleServerErrorBody(String errorBody, HttpResponseException httpResponseException, TokenCallback tokenCallback) {
        AnalyticsLogger analyticsLogger = AnalyticsLogger.getInstance();
        final String clientErrorKey = "phnx_refresh_token_client_error";
        final String serverErrorKey = "phnx_refresh_token_server_error";

        try {
            // The errorBody parameter feeds only the log messages. getString throws JSONException
            // when the "error" key is absent, so a JSON body without it lands in the catch as
            // well.
            JSONObject errorResponse = new JSONObject(httpResponseException.getResponseBody());
            String errorCode = errorResponse.getString("error");
            if ("invalid_request".equals(errorCode)) {
                analyticsLogger.logError(serverErrorKey, 7,
                        "Invalid request error");
                tokenCallback.onFailure(-20);
            } else if ("invalid_client".equals(errorCode)) {
                analyticsLogger.logError(clientErrorKey, 5,
                        "Invalid client error");
                tokenCallback.onFailure(-50);
            } else if ("invalid_grant".equals(errorCode)) {
                //Refresh token invalid or revoked
                analyticsLogger.logError(serverErrorKey, 8,
                        "Invalid grant error");
                tokenCallback.onFailure(-21);
            } else if ("unauthorized_client".equals(errorCode)) {
                analyticsLogger.logError(serverErrorKey, 9,
                        "Unauthorized client error");
                tokenCallback.onFailure(-22);
            } else if ("unsupported_grant_type".equals(errorCode)) {
                analyticsLogger.logError(clientErrorKey, 6,
                        "Unsupported grant type error");
                tokenCallback.onFailure(-50);
            } else if ("invalid_scope".equals(errorCode)) {
                analyticsLogger.logError(serverErrorKey, 10,
                        "Invalid scope error");
                tokenCallback.onFailure(-23);
            } else if ("INVALID_DEVICE_SECRET".equals(errorCode)) {
                //Invalid device secret provided
                analyticsLogger.logError(serverErrorKey, 12,
                        "Invalid device secret");
                tokenCallback.onFailure(-21);
            }
            else {
                // An unrecognized error string is treated like an invalid grant (-21) but logged
                // with its status and body.
                analyticsLogger.logError(serverErrorKey, 4,
                        "Unrecognized error. Http status: " +
                                httpResponseException.getResponseCode()
                                + " Response Body: " + errorBody);
                tokenCallback.onFailure(-21);
            }
        } catch (JSONException err) {
            //The response body does not contain information on the error details
            analyticsLogger.logError(serverErrorKey, 5,
                    "No error field. Http status: " + httpResponseException.getResponseCode()
                            + " Response Body: " + errorBody);
            // A body that is not JSON, or that lacks "error", cannot be classified and becomes the
            // generic -50.
            tokenCallback.onFailure(-50);
        }
    }

    /**
     * buildAuthRequest removes prompt and login_hint from the caller's map, so the map passed in
     * is changed by this constructor.
     */
    AuthHelper(@NonNull final Context context, @NonNull final Map<String, String> authRequestParams) {
        // Also fills authRequestBuilder as a side effect, which only this constructor does.
        authRequest = buildAuthRequest(context, authRequestParams);
    }

    /**
     * Counterpart of saveAuthRequestState, used to rebuild the helper after state restore. The
     * builder stays null here, and a missing or malformed saved string surfaces as JSONException.
     */
    AuthHelper(@NonNull final Bundle authRequestBundle) throws JSONException {
        authRequest = AuthorizationRequest.jsonDeserialize(authRequestBundle.getString(SAVED_AUTH_REQUEST_KEY));
    }

    /**
     * Must run before handleAuthResponse or exchangeAuthCode, since both depend on authService;
     * dispose undoes it.
     */
    void initAppAuth(@NonNull final Context context) {
        // The deny list holds one matcher with ANY_VERSION, so AppAuth never picks that browser
        // package and signature for the login page. The connection builder depends on
        // AuthSession.SERVER: when it is set, plain URL.openConnection is used, which also accepts
        // http endpoints; otherwise AppAuth's default builder applies, which accepts only https.
        net.openid.appauth.AppAuthConfiguration.Builder configBuilder = new net.openid.appauth.AppAuthConfiguration.Builder();
        // UC Browser, matched by package name and signature hash
        net.openid.appauth.browser.BrowserMatcher[] browserMatchers = {new net.openid.appauth.browser.VersionedBrowserMatcher("com.UCMobile.intl",
                "qKZyscMGGsrgs9NlOC9kvsNrYysxJc0i1qIiYZ76uORW67l3sJmKzidQD_fR3VUDhPqMc9pbgDsZEw6lLNdJiA==", false,
                net.openid.appauth.browser.VersionRange.ANY_VERSION)};
        // The default connection builder takes https only; a bus.server stand-in gets a plain one.
        net.openid.appauth.AppAuthConfiguration config = configBuilder.setBrowserMatcher(new net.openid.appauth.browser.BrowserDenyList(browserMatchers)).setConnectionBuilder(AuthSession.SERVER != null
                ? uri -> (java.net.HttpURLConnection) new java.net.URL(uri.toString()).openConnection() : DefaultConnectionBuilder.INSTANCE).build();

        authService = new AuthorizationService(context, config);
    }

    /**
     * Passes null through so that an absent error_uri query parameter becomes a null Uri in the
     * AuthorizationException.
     */
    Uri parseUri(@Nullable final String uri) {
        return (null == uri) ? null : Uri.parse(uri);
    }

    /**
     * Writes the request as AppAuth JSON under SAVED_AUTH_REQUEST_KEY so that the Bundle
     * constructor can restore it after the owner is recreated.
     */
    void saveAuthRequestState(final Bundle authRequestBundle) {
        authRequestBundle.putString(SAVED_AUTH_REQUEST_KEY, authRequest.jsonSerializeString());
    }

    /**
     * Null-safe, so calling it without a prior initAppAuth does nothing.
     */
    void dispose() {
        if (authService != null) {
            authService.dispose();
        }
    }

    /**
     * Exchange the authorization code for an access token, refresh token and id token
     *
     * @param context   activity/application context
     * @param appAuthResponse - the authorization response received as a result of the web login
     * @param callback  See {@link ResultCallback}
     */
    void exchangeAuthCode(@NonNull Context context, @NonNull AuthorizationResponse appAuthResponse, @NonNull ResultCallback callback) {
        // Precondition: the redirect must have carried a code. Error redirects are filtered out
        // earlier by handleAuthResponse.
        if (null == appAuthResponse.authorizationCode)
            throw new IllegalStateException("authorizationCode not available for exchange request");

        // The cast assumes the singleton is the AuthManagerImpl implementation; it supplies the
        // device secret below.
        AuthManagerImpl authManager = (AuthManagerImpl) AuthManagerImpl.getInstance(context);

        Map<String, String> params = new HashMap<>();
        // Assertion parameters are added only when the original request was issued under the
        // stored DCR client id, which buildAuthRequestBuilder uses only when assertion parameters
        // were available. A null stored id never equals the request's client id, so nothing is
        // added in that case.
        if(isDcrEnabled(context)) {
            String clientId = getDcrClientId(context);
            String authRequestClientId = appAuthResponse.request.clientId;
            if(authRequestClientId.equals(clientId)) {
                // client switched
                Map<String,String> clientAssertionParams = getClientAssertionParams(context, new AuthSession(context), clientId);
                params.putAll(clientAssertionParams);
            }
        }
        params.put("requested_token_type", "urn:ietf:params:oauth:token-type:oath-tokens");

        // Add device_secret here so that it ends up in the post body.
        params.put("device_secret", authManager.getFirstNonEmptyAccountField());
        // addDeviceInfo runs after the common params, so its device_id, device_name and
        // device_type take precedence over any same keys already in the map.
        BaseUri.addCommonParams(context, params);
        addDeviceInfo(context, params);

        // AppAuth builds the authorization_code grant from the response and its stored request,
        // sending params as additional body parameters.
        net.openid.appauth.TokenRequest tokenRequest = appAuthResponse
                .createTokenExchangeRequest(params);

        // Supplies cookie headers and a client_id body parameter in place of a client secret.
        StaticParameterProvider clientAuthentication = new StaticParameterProvider(context);
        // Asynchronous; the result goes to onTokenRequestResult, which starts the identity
        // exchange rather than finishing sign-in.
        authService.performTokenRequest(tokenRequest, clientAuthentication, (net.openid.appauth.TokenResponse tokenResponse, AuthorizationException authException) -> {
            AuthHelper.this.onTokenRequestResult(callback, context, tokenResponse, authException);
        });
    }

    /**
     * Returns the authorization request builder instance
     *
     * @return the authorization request builder instance
     */
    AuthorizationRequest.Builder getAuthRequestBuilder() {
        // Null when the helper was restored from a Bundle, because only buildAuthRequest assigns
        // it.
        return authRequestBuilder;
    }

    /**
     * Branches three ways: a null Uri, an OAuth error redirect, or a success redirect that goes on
     * to the code exchange. Both error branches report 9001 with an AuthError.
     */
    void handleAuthResponse(@NonNull Context context, Uri authResponseUri, @NonNull ResultCallback callback) {
        if (null == authResponseUri) {
            PhoenixUtils.Logger.logDebug("AuthHelper", "AuthHelper handleAuthResponse error: Uri is null");
            // Error 12 is flagged false, unlike the redirect-error branch, which passes true.
            AuthError authError = new AuthError(12, "AuthHelper handleAuthResponse error: Uri is null", false);
            callback.onResult(9001, null, authError);
        } else {
            Set<String> queryParamNames = authResponseUri.getQueryParameterNames();
            // Presence of the "error" parameter decides the branch, even if a code is also
            // present.
            if (queryParamNames.contains("error")) {
                String errorCodeStr = authResponseUri.getQueryParameter("error");
                // Rebuilds AppAuth's exception from the redirect so that its numeric code and
                // description can be reported in AuthError.
                AuthorizationException authorizationException =
                        AuthorizationException.fromOAuthTemplate(
                                AuthorizationException.AuthorizationRequestErrors.byString(errorCodeStr),
                                errorCodeStr,
                                authResponseUri.getQueryParameter("error_description"),
                                parseUri(authResponseUri.getQueryParameter("error_uri")));

                PhoenixUtils.Logger.logDebug("AuthHelper", "handleAuthResponse: Error code: " + authorizationException.code + " Error message: " + authorizationException.errorDescription);
                AuthError authError = new AuthError(authorizationException.code, authorizationException.errorDescription, true);
                callback.onResult(9001, null, authError);
            } else {
                // Binding to authRequest lets AppAuth take the state and code from the Uri. A
                // redirect with no code makes exchangeAuthCode throw IllegalStateException.
                AuthorizationResponse response = new AuthorizationResponse.Builder(authRequest)
                        .fromUri(authResponseUri)
                        .build();
                exchangeAuthCode(context, response, callback);
            }
        }
    }

    /**
     * ClientAuthentication for AppAuth's token request: fixed cookie headers plus the client_id as
     * the only body parameter.
     */
    static class StaticParameterProvider implements net.openid.appauth.ClientAuthentication {
        private Map<String, String> headers;

        StaticParameterProvider(@NonNull Context context) {
            // Headers are built once, with no account guid, and the same map is returned for every
            // request made with this instance.
            headers = PhoenixUtils.CookieHeaderBuilder.buildCookieHeaders(context, null);
        }

        @Override
        public final Map<String, String> getRequestHeaders(@NonNull final String clientId) {
            return headers;
        }

        @Override
        public final Map<String, String> getRequestParameters(@NonNull final String clientId) {
            // The clientId argument comes from AppAuth's request, so it follows whichever client
            // id the authorization request was built with.
            return Collections.singletonMap("client_id", clientId);
        }
    }

    /**
     * Copies only entries whose key and value are both non-empty; every other entry is logged and
     * dropped. A null source or target map does nothing.
     */
    private void copyCustomParams(Map<String, String> customParams, Map<String, String> params) {
        if (null != customParams && null != params) {
            for (Map.Entry<String, String> customParamEntry : customParams.entrySet()) {
                if (!TextUtils.isEmpty(customParamEntry.getKey()) && !TextUtils.isEmpty(customParamEntry.getValue()))
                    params.put(customParamEntry.getKey(), customParamEntry.getValue());
                else
                    logInvalidCustomParam(customParamEntry);
            }
        }
    }

    /**
     * The two checks are independent, so an entry with an empty key and an empty value logs two
     * events.
     */
    private void logInvalidCustomParam(Map.Entry<String, String> customParamEntry) {
        if (TextUtils.isEmpty(customParamEntry.getKey())) {
            AnalyticsLogger.getInstance().logErrorMessage("phnx_sign_in_empty_custom_param_key_error", "Empty key in key value pair");
        }

        if (TextUtils.isEmpty(customParamEntry.getValue())) {
            AnalyticsLogger.getInstance().logErrorMessage("phnx_sign_in_empty_custom_param_value_error", "Empty value for key: " + customParamEntry.getKey());
        }
    }

    private AuthorizationRequest buildAuthRequest(@NonNull Context context, Map<String, String> customParams) {

        // A missing prompt key gives "login". A present key gives its stored value unchanged, so
        // an explicit "none" is kept.
        String prompt = getAndRemoveParam(customParams, "login", KEY_PROMPT);  /* If no prompt parameter is set use login as default*/
        String loginIdentifier = getAndRemoveParam(customParams, null, KEY_LOGIN_HINT);
        // The removals must come first: buildAuthRequestBuilder copies whatever remains in
        // customParams as additional parameters, so prompt and login_hint would otherwise be sent
        // twice.
        authRequestBuilder = buildAuthRequestBuilder(context, customParams);
        if (!TextUtils.isEmpty(loginIdentifier))
            authRequestBuilder.setLoginHint(loginIdentifier);
        // The prompt is set after the builder exists and after the login hint, using the value
        // taken out of the map above.
        authRequestBuilder.setPrompt(prompt);
        return authRequestBuilder.build();
    }

    /**
     * Returns the stored value and removes the key from the caller's map. For example, {prompt:
     * "none", x: "1"} with key prompt returns "none" and leaves {x: "1"}; a null map returns the
     * default.
     */
    private String getAndRemoveParam(Map<String, String> customParams, String defaultValue, String key) {
        if(customParams != null && customParams.containsKey(key)) {
            defaultValue = customParams.get(key);
            customParams.remove(key);
        }
        return defaultValue;
    }

    @NonNull
    private AuthorizationRequest.Builder buildAuthRequestBuilder(@NonNull Context context, Map<String, String> customParams) {
        AuthSession authSession = new AuthSession(context);
        // The third argument, the registration endpoint, is null because the auth and token
        // endpoints are the only ones this flow uses.
        net.openid.appauth.AuthorizationServiceConfiguration serviceConfig = new net.openid.appauth.AuthorizationServiceConfiguration(
                authSession.getAuthEndpoint(context),
                authSession.getTokenEndpoint(),
                null);

        String clientId = authSession.getClientId();
        Map<String,String> clientAssertionParams = new HashMap<>();
        // The stored DCR id defaults to "", which yields an empty map, so the session client id
        // stays. The id switches only when ClientAssertion produced parameters for it.
        if(isDcrEnabled(context)) {
            String dcrClientId = PhoenixHelper.PhoenixPrefs.getPhoenixPrefs(context).getString("dcr_client_id", "");
            clientAssertionParams = getClientAssertionParams(context, authSession, dcrClientId);
            if(!clientAssertionParams.isEmpty()) {
                clientId = dcrClientId;
            }
        }
        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
                serviceConfig,
                clientId,
                "code",
                authSession.getRedirectUri());

        // Copied into a new list so that the session's scopes are not modified; openid and
        // device_sso are appended to every request.
        List<String> scopes = new ArrayList<>(authSession.getScopes());
        scopes.add("openid");
        scopes.add("device_sso");
        builder.setScopes(scopes);

        AuthManagerImpl authManager = (AuthManagerImpl) AuthManagerImpl.getInstance(context);
        // The nonce is AppAuth's own parameter, which it checks in the id token as well.
        builder.setNonce(authManager.generateNonce());
        Map<String, String> authParams = new HashMap<>();
        // Insertion order sets precedence: custom params are copied last and can overwrite the
        // assertion params with the same key.
        authParams.putAll(clientAssertionParams);
        if (null != customParams && !customParams.isEmpty()) {
            copyCustomParams(customParams, authParams);
        }
        // Carries the assertion parameters and the surviving custom parameters in the
        // authorization URL.
        builder.setAdditionalParameters(authParams);
        return builder;
    }

    /**
     * Success reports Activity.RESULT_OK with the account Intent and a null error. Every failure
     * reports 9001 with a null Intent and an AuthError.
     */
    interface ResultCallback {
        void onResult(int resultCode, Intent intent, AuthError error);
    }

    /**
     * Callback method invoked when the exchange request  completes
     * @param callback See {@link ResultCallback}
     */
    private void onTokenRequestResult(ResultCallback callback, Context context, net.openid.appauth.TokenResponse tokenResponse, AuthorizationException authorizationException) {
        // An AppAuth failure keeps AppAuth's own code and description, with the flag set to true.
        if (authorizationException != null) {
            PhoenixUtils.Logger.logDebug("AuthHelper", "performTokenRequest: Error code: " + authorizationException.code + " Error message: " + authorizationException.errorDescription);
            AuthError authError = new AuthError(authorizationException.code, authorizationException.errorDescription, true);
            callback.onResult(9001, null, authError);
        } else if (tokenResponse != null) {
            // Starts the identity exchange using the refresh token and the device_secret from the
            // first response's additional parameters. If either is empty, performTokenExchange
            // fails at once with -21, which the identity callback reports as AuthError 10.
            performTokenExchange(context, tokenResponse.refreshToken, tokenResponse.additionalParameters.get("device_secret"), null, new AuthSession(context), createIdentityCallback(context, tokenResponse,  callback));
        } else {
            String errorMessage = "performTokenRequest error: AuthorizationException and TokenResponse are null";
            PhoenixUtils.Logger.logDebug("AuthHelper", errorMessage);
            // Error 11 covers AppAuth returning neither a response nor an exception.
            AuthError authError = new AuthError(11, errorMessage, false);
            callback.onResult(9001, null, authError);
        }
    }

    /**
     * This callback completes the sign in once the identity credentials are received.
     */
    private TokenCallback createIdentityCallback(Context context, net.openid.appauth.TokenResponse tokenResponse, ResultCallback callback) {
            // Adapts TokenCallback to ResultCallback. Success hands both responses to
            // completeIdentityExchange, while every failure code collapses into AuthError 10, so
            // the numeric cause is not passed on.
            return new TokenCallback() {
            @Override
            public void onTokenReceived(@NonNull TokenResponse identityTokenResponse) {
                completeIdentityExchange(AuthHelper.this, context, tokenResponse, identityTokenResponse, callback);
            }

            @Override
            public void onFailure(int errorCode) {
                String errorMessage = "exchangeIdentityCredentials error: Cannot get identity credentials";
                PhoenixUtils.Logger.logDebug("AuthHelper", errorMessage);
                AuthError authError = new AuthError(10, errorMessage, false);
                callback.onResult(9001, null, authError);
            }
        };
    }

    /**
     * Puts the three device keys, overwriting any values already present under them; callers run
     * it after their own parameters.
     */
    private static void addDeviceInfo(Context context, @NonNull final Map<String, String> params){
        params.put("device_id", PhoenixUtils.DeviceInfo.getDeviceId(context));
        params.put("device_name", PhoenixUtils.DeviceInfo.getDeviceName(context));
        params.put("device_type", PhoenixUtils.DeviceInfo.getDefaultDeviceName());
    }

    /**
     * Form POST headers: JSON accepted, URL-encoded body, plus cookie headers for the account's
     * guid2, or for no account when account is null.
     */
    private static Map<String, String> buildBaseHeaders(Context context, AccountInfo account) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.putAll(PhoenixUtils.CookieHeaderBuilder.buildCookieHeaders(context, account == null ? null : account.getGuid2()));
        return headers;
    }

    /**
     * Feature switch that every DCR branch in this class checks before looking up a stored client
     * id.
     */
    private static boolean isDcrEnabled(final Context context) {
        return PhoenixConfig.getInstance(context).isFeatureEnabled(PhoenixConfig.ConfigFeature.DCR_CLIENT_ASSERTION);
    }

    /**
     * Returns an empty map for an empty or null client id, and also when the reflective steps
     * throw one of the caught exceptions; callers treat an empty map as "keep the session client
     * id".
     */
    private static Map<String, String> getClientAssertionParams(final Context context, final AuthSession authSession, final String clientId) {
        Map<String, String> clientAssertionParams = new HashMap<>();
        if (TextUtils.isEmpty(clientId)) {
            return clientAssertionParams;
        }
        try {
            // Loaded by name at runtime, so builds without the ClientAssertion class simply fall
            // back to the empty map.
            Class<?> assertionClass = Class.forName(getClientAssertionClassName());
            // initialize ClientAssertion
            Object assertionObj = assertionClass.getConstructor(Context.class, String.class).newInstance(context, clientId);
            Method assertionMethod = assertionClass.getMethod("getClientAssertionQueryParamsMap", Uri.class);

            // The assertion is computed for the token endpoint Uri, the same endpoint the exchange
            // and refresh requests post to.
            clientAssertionParams = (Map<String, String>) assertionMethod.invoke(assertionObj, authSession.getTokenEndpoint());
        } catch (ClassNotFoundException | IllegalStateException | NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
            Log.i("AuthHelper", "Exception while fetching client assertion parameters" + e.getMessage());
        }
        return clientAssertionParams;
    }
    /**
     * Exposed so tests can point the reflective lookup at another class name.
     */
    @VisibleForTesting
    static String getClientAssertionClassName() {
        return "com.quatador.mobile.platform.phoenix.core.ClientAssertion";
    }

    /**
     * Static bridge that the anonymous identity callback uses to reach the instance method with
     * the helper that started the flow.
     */
    static void completeIdentityExchange(AuthHelper authHelper, Context context, net.openid.appauth.TokenResponse tokenResponse, TokenResponse identityTokenResponse, ResultCallback callback) {
        authHelper.completeExchangeCredentials(context, tokenResponse, identityTokenResponse, callback);
    }

    /**
     * Starts as a first attempt, so one retry on HTTP 503 is allowed.
     */
    static void revokeToken(@NonNull Context context, @NonNull final AuthSession authSession, @NonNull String refreshToken, @Nullable String deviceSecret, @NonNull AuthCallback callback, @NonNull final Boolean forceRevoke) {
        revokeTokenInternal(context, authSession, refreshToken, deviceSecret, callback, forceRevoke, true);
    }

    /**
     * Entry used for the retry, with isFirstAttempt false, which stops a second 503 from retrying
     * again.
     */
    static void revokeTokenWithRetry(Context context, AuthSession authSession, String refreshToken, String deviceSecret,
                                     AuthCallback callback, Boolean forceRevoke, Boolean isFirstAttempt) {
        revokeTokenInternal(context, authSession, refreshToken, deviceSecret, callback, forceRevoke, isFirstAttempt);
    }
    /**
     * Revokes the refresh token at the revoke endpoint and maps the outcome to AuthCallback's
     * three error kinds.
     */
    private static void revokeTokenInternal(@NonNull Context context, @NonNull final AuthSession authSession, @NonNull String refreshToken, @Nullable String deviceSecret, @NonNull AuthCallback callback, @NonNull final Boolean forceRevoke, @NonNull Boolean isFirstAttempt) {
        String revokeUri = authSession.getRevokeEndpoint().toString();
        Map<String, String> revokeParams = new HashMap<>();
        // By default, set client_id from auth session
        String clientId = authSession.getClientId();
        Map<String,String> clientAssertionParams = new HashMap<>();
        // Same client switch as the other requests: the DCR id is used only when assertion
        // parameters exist for it.
        if(isDcrEnabled(context)) {
           String dcrClientId = getDcrClientId(context);
           clientAssertionParams = getClientAssertionParams(context, authSession, dcrClientId);
           if(!clientAssertionParams.isEmpty()) {
               // client switched
               clientId = dcrClientId;
           }
        }
        revokeParams.put("token", refreshToken);
        revokeParams.put("token_type_hint", "urn:ietf:params:oauth:token-type:refresh_token");
        revokeParams.put("client_id", clientId);

        // Only a null secret leaves out the actor pair; an empty string is still sent.
        if(deviceSecret != null) {
            revokeParams.put("actor_token", deviceSecret);
            revokeParams.put("actor_token_type", "urn:x-oath:params:oauth:token-type:device_secret");
        }
        // Sent as the text "true" or "false".
        revokeParams.put("forceRevoke", forceRevoke.toString());
        // Added last, so any assertion key that matches one set above replaces it.
        revokeParams.putAll(clientAssertionParams);

        String revokeBody = BaseUri.buildEncodedQuery(context, revokeParams);

        // No extra headers are passed, so unlike the token requests this one sends no cookie
        // headers from buildBaseHeaders.
        NetworkClient.getInstance(context).postFormAsync(context, revokeUri, null, revokeBody, new NetworkClient.ResponseCallback () {
            @Override
            public void onSuccess(String body) {
                callback.onSuccess();
            }

            @Override
            public void onError(int errorCode, HttpResponseException httpResponseException) {
                // -24 maps to NETWORK_ERROR and 428 to PRECONDITION_REQUIRED. A 503 on the first
                // attempt reposts the same arguments once; a second 503, or any other failure,
                // maps to GENERAL_ERROR.
                if(errorCode == -24) {
                    callback.onError2(AuthCallback.ErrorCode2.NETWORK_ERROR);
                }
                else if(httpResponseException != null && httpResponseException.getResponseCode() == 428) {
                    callback.onError2(AuthCallback.ErrorCode2.PRECONDITION_REQUIRED);
                }
                else if (httpResponseException != null && httpResponseException.getResponseCode() == 503 && isFirstAttempt) {
                    revokeTokenWithRetry(context, authSession, refreshToken, deviceSecret, callback, forceRevoke, false);
                }
                else {
                    callback.onError2(AuthCallback.ErrorCode2.GENERAL_ERROR);
                }
            }
        });
    }

    /**
     * Result of a token request: the parsed response on success, or one of the negative codes
     * chosen by the handle* methods.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    protected interface TokenCallback {
        void onTokenReceived(@NonNull TokenResponse tokenResponse);
        void onFailure(int errorCode);
    }


    /**
     * Checks only the access token (1) and cookies (1000), and delivers the response even when
     * they are missing. A parse failure reports -26, not -21.
     */
    @VisibleForTesting
    static void handlePhnxToAsdkResponse(final String response, TokenCallback tokenCallback) {
        final String publicErrorCode = "phnx_to_asdk_sso_server_response_error";
        try {
            TokenResponse tokenResponse = TokenResponse.parse(response);

            long publicErrorMsgCode = 0L;
            String publicErrorMsg = "";

            boolean missingAccessToken = false;
            boolean missingCookies = false;

            if (TextUtils.isEmpty(tokenResponse.accessToken)) {
                missingAccessToken = true;
                publicErrorMsgCode += 1;
                publicErrorMsg += "access_token";
            }
            if (TextUtils.isEmpty(tokenResponse.cookies)) {
                missingCookies = true;
                publicErrorMsgCode += 1000;
                publicErrorMsg += " & cookies";
            }

            if (missingAccessToken || missingCookies) {
                Map<String, Object> data = new HashMap<>();
                data.put("error_code", String.valueOf(publicErrorMsgCode));
                data.put("p_e_msg", publicErrorMsg);
                AnalyticsLogger.getInstance().logEvent(publicErrorCode, data);
            }
            // NOTE that in case of error, the callback is still called with partial data.
            tokenCallback.onTokenReceived(tokenResponse);
        } catch (JSONException e) {
            String errorMessage = "response_parse_failure: " + e.getMessage();
            AnalyticsLogger.getInstance().logError(publicErrorCode, 2, errorMessage);
            tokenCallback.onFailure(-26);
        }
    }

    /**
     * Checks the access token 1, device secret 100, cookies 1000 and t_crumb 100000. For example,
     * missing device secret and t_crumb gives 100100 with " & device_secret & t_crumb".
     */
    @VisibleForTesting
    static void handleIdentityExchangeResponse(final String response, TokenCallback tokenCallback) {
        final String publicErrorCode = "phnx_exchange_identity_credentials_server_error";

        AnalyticsLogger analyticsLogger = AnalyticsLogger.getInstance();

        try {
            TokenResponse tokenResponse = TokenResponse.parse(response);

            long publicErrorMsgCode = 0L;
            String publicErrorMsg = "";

            boolean missingAccessToken = false;
            boolean missingCookies = false;
            boolean missingDeviceSecret = false;
            boolean missingTCrumb = false;

            if (TextUtils.isEmpty(tokenResponse.accessToken)) {
                missingAccessToken = true;
                publicErrorMsgCode += 1;
                publicErrorMsg += "access_token";
            }
            if (TextUtils.isEmpty(tokenResponse.deviceSecret)) {
                missingDeviceSecret = true;
                publicErrorMsgCode += 100;
                publicErrorMsg += " & device_secret";
            }
            if (TextUtils.isEmpty(tokenResponse.cookies)) {
                missingCookies = true;
                publicErrorMsgCode += 1000;
                publicErrorMsg += " & cookies";
            }
            if (TextUtils.isEmpty(tokenResponse.tcrumb)) {
                missingTCrumb = true;
                publicErrorMsgCode += 100000;
                publicErrorMsg += " & t_crumb";
            }

            if (missingAccessToken || missingCookies || missingDeviceSecret || missingTCrumb) {
                Map<String, Object> data = new HashMap<>();
                data.put("error_code", String.valueOf(publicErrorMsgCode));
                data.put("p_e_msg", publicErrorMsg);
                analyticsLogger.logEvent(publicErrorCode, data);
            }
            // NOTE that in case of error, the callback is still called with partial data.
            tokenCallback.onTokenReceived(tokenResponse);
        } catch (JSONException e) {
            String errorMessage = "response_parse_failure: " + e.getMessage();
            analyticsLogger.logError(publicErrorCode, 2, errorMessage);
            // Through createIdentityCallback, this -21 ends the sign-in as AuthError 10.
            tokenCallback.onFailure(-21);
        }
    }

    /**
     * Passes the account's getIdToken value as the subject refresh token and the idToken argument
     * as the actor device secret of the token exchange.
     */
    static void exchangeDeviceSecret(@NonNull Context context, @NonNull AccountInfo account, String idToken, TokenCallback callback) {
        AuthSession authSession = new AuthSession(context);
        performTokenExchange(context, account.getIdToken(), idToken, account, authSession, callback);
    }

    @VisibleForTesting
    private static void performTokenExchange(@NonNull Context context, String refreshToken, String deviceSecret, AccountInfo account, @NonNull final AuthSession authSession, TokenCallback tokenCallback) {
        // Both tokens are required; an empty one fails with -21 without any network request.
        if (TextUtils.isEmpty(refreshToken) || TextUtils.isEmpty(deviceSecret)) {
            tokenCallback.onFailure(-21);
        } else {
            Map<String, String> headers = buildBaseHeaders(context,account);
            String clientId = authSession.getClientId();
            Map<String,String> clientAssertionParams = new HashMap<>();
            if(isDcrEnabled(context)) {
                // Try the current dcr client secret
                String dcrClientId = getDcrClientId(context);
                clientAssertionParams = getClientAssertionParams(context, authSession, dcrClientId);
                if(!clientAssertionParams.isEmpty()) {
                    clientId = dcrClientId;
                }
            }
            Map<String, String> queryParams = new HashMap<>();
            queryParams.put("client_id", clientId);
            queryParams.put("grant_type", "urn:ietf:params:oauth:grant-type:token-exchange");
            queryParams.put("actor_token_type", "urn:x-oath:params:oauth:token-type:device_secret");
            queryParams.put("actor_token", deviceSecret);
            queryParams.put("subject_token_type", "urn:ietf:params:oauth:token-type:refresh_token");
            queryParams.put("subject_token", refreshToken);
            // Assertion parameters override any same keys set above, and addDeviceInfo runs last.
            queryParams.putAll(clientAssertionParams);
            addDeviceInfo(context,queryParams);
            String query = BaseUri.buildEncodedQuery(context, queryParams);
            NetworkClient.ResponseCallback responseCallback = new NetworkClient.ResponseCallback() {
                @Override
                public void onSuccess(String body) {
                    AuthHelper.handleIdentityExchangeResponse(body, tokenCallback);
                }

                @Override
                public void onError(int errorCode, HttpResponseException httpResponseException) {
                    AuthHelper.handleRefreshError(errorCode, httpResponseException, tokenCallback);
                }
            };
            String performTokenExchangeUri = authSession.getTokenEndpoint().toString();
            // Asynchronous; the callback fires later, so nothing after this call can rely on the
            // result.
            NetworkClient.getInstance(context).postFormAsync(context, performTokenExchangeUri, headers, query, responseCallback);
        }
    }

    /**
     * Exchanges the account's ID token for an ASDK token
     * @param context current context
     * @param accountInfo - account whose ID token is exchanged
     * @param asdkToken - device secret sent as the actor token
     * @param tokenCallback - callback to be invoked in the success/failure cases
     */
    static void exchangeForAsdkToken(@NonNull Context context, @NonNull AccountInfo accountInfo, @NonNull AuthSession authSession, String asdkToken, TokenCallback tokenCallback) {
        // The account's getUsername value is sent as an id_token subject, with asdkToken as the
        // device-secret actor, to obtain an asdk_token for the "androidasdk" audience.
        String idTokenB64T = accountInfo.getUsername();
        // Missing input here reports -20, while the neighbouring exchanges use -21.
        if (TextUtils.isEmpty(asdkToken) || TextUtils.isEmpty(idTokenB64T)) {
            tokenCallback.onFailure(-20);
        } else {
            Map<String, String> headers = buildBaseHeaders(context, accountInfo);
            String clientId = authSession.getClientId();
            Map<String, String> clientAssertionParams = new HashMap<>();

            if(isDcrEnabled(context)) {
                // Try the current dcr client secret
                String dcrClientId = getDcrClientId(context);
                clientAssertionParams = getClientAssertionParams(context, authSession, dcrClientId);
                if(!clientAssertionParams.isEmpty()) {
                    clientId = dcrClientId;
                }
            }
            String tokenType = "urn:x-oath:params:oauth:token-type:asdk_token";
            String subjectTokenType = "urn:ietf:params:oauth:token-type:id_token";
            String grantType = "urn:ietf:params:oauth:grant-type:token-exchange";

            Map<String, String> queryParams = new HashMap<>();
            queryParams.put("client_id", clientId);
            queryParams.put("grant_type", grantType);
            queryParams.put("requested_token_type", tokenType);
            queryParams.put("audience", "androidasdk");
            queryParams.put("actor_token_type", "urn:x-oath:params:oauth:token-type:device_secret");
            queryParams.put("actor_token", asdkToken);
            queryParams.put("subject_token_type", subjectTokenType);
            queryParams.put("subject_token", idTokenB64T);
            queryParams.putAll(clientAssertionParams);
            addDeviceInfo(context, queryParams);
            String query = BaseUri.buildEncodedQuery(context, queryParams);

            NetworkClient.ResponseCallback responseCallback = new NetworkClient.ResponseCallback() {
                @Override
                public void onSuccess(String body) {
                    // Lenient handler: the response is passed on even without an access token or
                    // cookies.
                    AuthHelper.handlePhnxToAsdkResponse(body, tokenCallback);
                }

                @Override
                public void onError(int errorCode, HttpResponseException httpResponseException) {
                    AuthHelper.handleRefreshError(errorCode, httpResponseException, tokenCallback);
                }
            };

            String performTokenExchangeUri = authSession.getTokenEndpoint().toString();
            NetworkClient.getInstance(context).postFormAsync(context, performTokenExchangeUri, headers, query, responseCallback);
        }
    }

    /**
     * refresh_token grant that uses the account's getIdToken value as the refresh token. Success
     * goes to handlePhnxRefreshTokens and errors go to handleRefreshError.
     */
    static void refreshAccessToken(@NonNull Context context, @NonNull AccountInfo account, @NonNull final AuthSession authSession, String deviceSecret, TokenCallback tokenCallback) {
        String refreshToken = account.getIdToken();
        // Only the refresh token is checked; deviceSecret is put into the body as given, even when
        // empty.
        if (TextUtils.isEmpty(refreshToken)) {
            tokenCallback.onFailure(-21);
        }
        else {
            Map<String, String> headers = buildBaseHeaders(context, account);
            String clientId = authSession.getClientId();
            Map<String,String> clientAssertionParams = new HashMap<>();
            if(isDcrEnabled(context)) {
                // Try the current dcr client secret
                String dcrClientId = PhoenixHelper.PhoenixPrefs.getPhoenixPrefs(context).getString("dcr_client_id", "");
                clientAssertionParams = getClientAssertionParams(context, authSession, dcrClientId);
                if(!clientAssertionParams.isEmpty()) {
                    clientId = dcrClientId;
                }
            }
            Map<String, String> queryParams = new HashMap<>();
            queryParams.put("client_id", clientId);
            queryParams.put("grant_type", "refresh_token");
            queryParams.put("requested_token_type", "urn:ietf:params:oauth:token-type:oath-tokens");
            queryParams.put("refresh_token", refreshToken);
            queryParams.put("device_secret", deviceSecret);
            queryParams.putAll(clientAssertionParams);
            addDeviceInfo(context,queryParams);
            String query = BaseUri.buildEncodedQuery(context, queryParams);
            NetworkClient.ResponseCallback responseCallback = new NetworkClient.ResponseCallback() {
                @Override
                public void onSuccess(String body) {
                    AuthHelper.handlePhnxRefreshTokens(body, tokenCallback);
                }

                @Override
                public void onError(int errorCode, HttpResponseException httpResponseException) {
                    AuthHelper.handleRefreshError(errorCode, httpResponseException, tokenCallback);
                }
            };
            String performTokenExchangeUri = authSession.getTokenEndpoint().toString();
            NetworkClient.getInstance(context).postFormAsync(context, performTokenExchangeUri, headers, query, responseCallback);
        }
    }

    /**
     * onSuccess when revocation succeeds; otherwise onError2 with one of the three kinds chosen in
     * revokeTokenInternal.
     */
    interface AuthCallback {
        public void onSuccess();
        public void onError2(ErrorCode2 errorCode);

        enum ErrorCode2 {
            NETWORK_ERROR, GENERAL_ERROR, PRECONDITION_REQUIRED
        }
    }

    /**
     * Exchanges the id token from getUsername, with the device secret as actor, for oath-tokens
     * whose audience is the https origin of the auth authority.
     */
    static void exchangeIdTokenForPhoenix(@NonNull Context context, @NonNull AccountInfo account, @NonNull AuthSession authSession, String deviceSecret, TokenCallback tokenCallback) {
        String idTokenB64T = account.getUsername();
        // Both values are required; either one empty fails with -21 before any request.
        if (TextUtils.isEmpty(deviceSecret) || TextUtils.isEmpty(idTokenB64T)) {
            tokenCallback.onFailure(-21);
        } else {
            Map<String, String> headers = buildBaseHeaders(context,account);

            String clientId = authSession.getClientId();
            Map<String,String> clientAssertionParams = new HashMap<>();
            if(isDcrEnabled(context)) {
                // Try the current dcr client secret
                String dcrClientId = getDcrClientId(context);
                clientAssertionParams = getClientAssertionParams(context, authSession, dcrClientId);
                if(!clientAssertionParams.isEmpty()) {
                    clientId = dcrClientId;
                }
            }

            String tokenType = "urn:ietf:params:oauth:token-type:oath-tokens";
            String subjectTokenType = "urn:ietf:params:oauth:token-type:id_token";
            String grantType = "urn:ietf:params:oauth:grant-type:token-exchange";

            String audience = new Uri.Builder().scheme("https").authority(AuthSession.getAuthority(context)).build().toString();

            Map<String, String> queryParams = new HashMap<>();
            queryParams.put("client_id", clientId);
            queryParams.put("grant_type", grantType);
            queryParams.put("requested_token_type", tokenType);
            queryParams.put("audience", audience);
            queryParams.put("actor_token_type", "urn:x-oath:params:oauth:token-type:device_secret");
            queryParams.put("actor_token", deviceSecret);
            queryParams.put("subject_token_type", subjectTokenType);
            queryParams.put("subject_token", idTokenB64T);
            queryParams.putAll(clientAssertionParams);

            addDeviceInfo(context,queryParams);
            String query = BaseUri.buildEncodedQuery(context, queryParams);

            NetworkClient.ResponseCallback responseCallback = new NetworkClient.ResponseCallback() {
                @Override
                public void onSuccess(String body) {
                    // Lenient handler: missing fields are logged, and the response still reaches
                    // onTokenReceived.
                    AuthHelper.handlePhnxToPhnxTokens(body, tokenCallback);
                }

                @Override
                public void onError(int errorCode, HttpResponseException httpResponseException) {
                    AuthHelper.handleRefreshError(errorCode, httpResponseException, tokenCallback);
                }
            };

            String performTokenExchangeUri = authSession.getTokenEndpoint().toString();
            NetworkClient.getInstance(context).postFormAsync(context, performTokenExchangeUri, headers, query, responseCallback);
        }
    }

    /**
     * Exchanges the value stored as the account's device secret, typed as an asdk_token, for
     * oath-tokens. Unlike the sibling requests it adds no client assertion, so client_id is always
     * the session's.
     */
    static void exchangeForSsoToken(@NonNull Context context, @NonNull AccountInfo account, @NonNull AuthSession authSession, String deviceSecret, String token, TokenCallback tokenCallback) {
        String idTokenB64T = account.getDeviceSecret();
        if (TextUtils.isEmpty(idTokenB64T)) {
            tokenCallback.onFailure(-21);
        } else {
            Map<String, String> headers = buildBaseHeaders(context,account);
            String clientId = authSession.getClientId();
            String tokenType = "urn:ietf:params:oauth:token-type:oath-tokens";
            String subjectTokenType = "urn:x-oath:params:oauth:token-type:asdk_token";
            String grantType = "urn:ietf:params:oauth:grant-type:token-exchange";
            String audience = new Uri.Builder().scheme("https").authority(AuthSession.getAuthority(context)).build().toString();
            Map<String, String> queryParams = new HashMap<>();
            queryParams.put("client_id", clientId);
            queryParams.put("grant_type", grantType);
            queryParams.put("requested_token_type", tokenType);
            queryParams.put("audience", audience);
            // The actor is the deviceSecret argument when it is non-empty, otherwise the token
            // argument under the fscookie type.
            if(!TextUtils.isEmpty(deviceSecret)) {
                queryParams.put("actor_token_type", "urn:x-oath:params:oauth:token-type:device_secret");
                queryParams.put("actor_token", deviceSecret);
            } else {
                // Without a device secret the fs cookie is the actor token
                queryParams.put("actor_token_type", "urn:x-oath:params:oauth:token-type:fscookie");
                queryParams.put("actor_token", token);
            }

            queryParams.put("subject_token_type", subjectTokenType);
            queryParams.put("subject_token", idTokenB64T);
            addDeviceInfo(context,queryParams);
            String query = BaseUri.buildEncodedQuery(context, queryParams);
            NetworkClient.ResponseCallback responseCallback = new NetworkClient.ResponseCallback() {
                @Override
                public void onSuccess(String body) {
                    // Uses the strict handler, so a response missing any token, cookies or the id
                    // token fails with -21.
                    AuthHelper.handleAsdkToPhnxTokens(body, tokenCallback);
                }

                @Override
                public void onError(int errorCode, HttpResponseException httpResponseException) {
                    AuthHelper.handleRefreshError(errorCode, httpResponseException, tokenCallback);
                }
            };
            String performTokenExchangeUri = authSession.getTokenEndpoint().toString();
            NetworkClient.getInstance(context).postFormAsync(context, performTokenExchangeUri, headers, query, responseCallback);
        }
    }

    /**
     * Returns null when nothing is stored, which makes getClientAssertionParams return an empty
     * map.
     */
    private static String getDcrClientId(final Context context) {
        return PhoenixHelper.PhoenixPrefs.getPhoenixPrefs(context).getString("dcr_client_id", null);
    }

    /**
     * Lenient refresh handler checking only the access token (1) and cookies (1000). For example,
     * a response lacking only cookies logs code 1000 with message "cookies" and is still
     * delivered.
     */
    @VisibleForTesting
    static void handlePhnxRefreshTokens(final String response, TokenCallback tokenCallback) {
        final String publicErrorCode = "phnx_refresh_token_server_error";

        AnalyticsLogger analyticsLogger = AnalyticsLogger.getInstance();
        try {
            TokenResponse tokenResponse = TokenResponse.parse(response);

            long publicErrorMsgCode = 0L;
            String publicErrorMsg = "";

            boolean missingAccessToken = false;
            boolean missingCookies = false;

            if(TextUtils.isEmpty(tokenResponse.accessToken)) {
                missingAccessToken = true;
                publicErrorMsgCode += 1;
                publicErrorMsg += "access_token";
            }
            if(TextUtils.isEmpty(tokenResponse.cookies)) {
                missingCookies = true;
                publicErrorMsgCode += 1000;
                publicErrorMsg += "cookies";
            }
            if (missingAccessToken || missingCookies ) {
                Map<String, Object> data = new HashMap<>();
                data.put("error_code", String.valueOf(publicErrorMsgCode));
                data.put("p_e_msg", publicErrorMsg);
                analyticsLogger.logEvent(publicErrorCode, data);
            }
            // NOTE that in case of error or partial data, the callback is still called.
            tokenCallback.onTokenReceived(tokenResponse);
        } catch (JSONException e) {
            String errorMessage = "response_parse_failure: " + e.getMessage();
            analyticsLogger.logError(publicErrorCode, 2, errorMessage);
            // Only a parse failure is reported as an error, as -21.
            tokenCallback.onFailure(-21);
        }
    }

    /**
     * The result Intent carries the account guid under the "username" extra.
     */
    static Intent createAccountIntent(PhoenixAccount account) {
        Intent data = new Intent();
        data.putExtra("username", account.getGuid());
        return data;
    }

    /**
     * Final sign-in step: creates the account from the AppAuth token response, applies the
     * identity credentials, then reports RESULT_OK with the account Intent, or AuthError 13 when
     * no account could be created.
     */
    private void completeExchangeCredentials(Context context, net.openid.appauth.TokenResponse tokenResponse, TokenResponse identityTokenResponse, ResultCallback callback) {
        AuthManagerImpl authManager = (AuthManagerImpl) AuthManagerImpl.getInstance(context);
        // The account is created from the first (AppAuth) response; the identity response is
        // applied to it afterwards.
        AccountSession currentAccount = (AccountSession) authManager.addAccountFromResponse(tokenResponse);

        if (currentAccount != null) {

            // Identity data is applied and the account enabled before device registration, so
            // registerDeviceForAccount sees the updated session.
            currentAccount.applyIdentityResponse(identityTokenResponse);
            currentAccount.setEnabled(true);
            currentAccount.setDeviceSessionValid(true);

            // An empty push token is only logged; registration below runs regardless.
            if (TextUtils.isEmpty(authManager.getPushToken())) {
                AnalyticsLogger.getInstance().logErrorMessage("phnx_push_token_get_with_null_or_empty_AuthHelper_createExchangeIdentityCredentialsResponseListener_onSuccess"
                        , authManager.getPushToken());
            }
            authManager.registerDeviceForAccount(currentAccount, true);

            // Stores the device secret only when the identity response carried one, leaving any
            // existing secret untouched otherwise.
            if (!TextUtils.isEmpty(identityTokenResponse.deviceSecret))
            {
                authManager.setAccountDeviceSecret(currentAccount, identityTokenResponse.deviceSecret);
            }

            // Runs after setAccountDeviceSecret, so the emptiness check reads whatever that call
            // stored. Success is ignored and errors are only logged, so this step never affects
            // the sign-in result.
            if (authManager.isYahooAccountType() && TextUtils.isEmpty(currentAccount.getDeviceSecret())) {
                /* Do ASDK SSO here */
                currentAccount.signInToAsdkSso(context, new SuccessCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(int errorCode) {
                        PhoenixUtils.Logger.logDebug("AuthHelper", "ssoFromPhoenixToASDK: PWToken could not be added to ASDK storage");
                    }
                });
            }
            // The Intent is built after the ASDK step is started; that step's result is not
            // awaited.
            Intent data = createAccountIntent(currentAccount);
            try {
                // The getUsername value is parsed as id token claims to read the identity
                // assurance flow.
                if (!TextUtils.isEmpty(currentAccount.getUsername())) {
                    String expn = IdTokenClaims.parse(currentAccount.getUsername()).getIdentityAssuranceFlow();
                    // add expn to the result intent
                    data.putExtra("expn", expn);
                }
            } catch (JSONException | IllegalArgumentException e) {
                // A decode failure only omits the expn extra; the sign-in still reports success.
                Log.e("AuthHelper", "failed to decode IDToken for logging issuer auth flow type");
            }

            // Privacy data is prefetched for the new account before the caller is notified.
            authManager.getFidoHelper().prefetchPrivacy(context, currentAccount);

            callback.onResult(Activity.RESULT_OK, data, null);
        } else {
            // Reached when addAccountFromResponse returns null; reported as AuthError 13 with code
            // 9001.
            String errorMessage = "exchangeIdentityCredentials error: Account could not be added";
            PhoenixUtils.Logger.logDebug("AuthHelper", errorMessage);
            AuthError authError = new AuthError(13, errorMessage, false);
            callback.onResult(9001, null, authError);
        }
    }

}
