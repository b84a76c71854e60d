/*
 * Hosts a web page in a WebView and sets its cookies before each load, then handles the special
 * URLs the page navigates to. onCreate restores or reads the user name and flow flags, then calls
 * initWebView and loadPageWithCookies. loadPageWithCookies clears every cookie and adds analytics,
 * session, stored and account cookies before loading the page. The shared static
 * pageReadyCondition is closed while an account's cookies are reset and opened again by
 * loginWithAccount; loadUrl and shouldOverrideUrlLoading block on it. PhoenixWebViewClient sends
 * mobile exchange URLs to handleInternalUrl and sign-in redirects to handleAuthResult, and bridge
 * requests go through interceptRequest to the FIDO handlers.
 */
package com.quatador.mobile.platform.phoenix.core;

import analytics.OathAnalytics;

import acookie.AcookieProvider;
import acookie.ACookie;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.view.InflateException;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpCookie;
import java.util.HashMap;
import java.util.Map;

import net.openid.appauth.AuthorizationRequest;

import cookies.CookieValueGenerator;
import cookies.CookieData;

import strings.StringUtils;

/**
 * Abstract base for WebView screens. Subclasses supply getPageName, which is part of every
 * analytics event name built here, and getStartUrl, the first page and the fallback target for
 * redirects. They may override getExtraParams, getHeaders, setLayout, handleCustomUrl and
 * interceptRequest to change analytics data, request headers, layout, custom path handling and
 * bridge requests.
 */
abstract class BaseWebViewActivity extends PhoenixBaseActivity {
    /**
     * Closed while the WebView cookies are being reset; page loads and URL handling
     * wait on it until the cookies have been set again.
     */
    @VisibleForTesting
    static ConditionVariable pageReadyCondition = new ConditionVariable(true);
    /**
     * Hidden when a page finishes, when an error dialog appears and just before a load starts;
     * shown again while the change-password auth request loads.
     */
    ProgressBar progressBar;
    WebView webView;
    /**
     * Created lazily by getWebViewClientInstance, so configureWebView reuses one client per
     * activity.
     */
    PhoenixWebViewClient webViewClient;
    /**
     * Account id used to look up the AccountSession; it is read from the intent extra "userName"
     * or from saved state.
     */
    String userName;
    /**
     * Counts identity exchanges started by refreshCookies; once it reaches 1, later refresh
     * requests show the load error instead. It is saved and restored across recreation.
     */
    int retryCount;
    /**
     * Created on first use by interceptRequest and then kept, so onActivityResult can pass FIDO
     * results back to the same instance that started the request.
     */
    FidoWebHandler fidoHandler;
    FidoAvailabilityHandler deviceCapabilityHandler;
    /**
     * Cached by getCookieManager; stays null until the first cookie operation.
     */
    CookieManager cookieManager = null;
    /**
     * Sent back with the sign-in result in handleAuthResult; onPageFinished resets it to false
     * once the WebView has no back history.
     */
    boolean federatedIdp = false;
    boolean partnerAuthFlow = false;
    /**
     * Built when a refresh_oath_tokens request arrives, or lazily by handleAuthResult after
     * recreation, to process the change-password auth response.
     */
    AuthHelper changePasswordHelper;
    /**
     * Page to load after a successful change-password auth; it is empty on a fresh start and set
     * from the openUrl query parameter or the start URL.
     */
    String changePasswordRedirect;
    /**
     * When true, a sign-in redirect is processed in place by changePasswordHelper instead of
     * finishing the activity with a result.
     */
    boolean changePasswordFlow = false;

    /**
     * Builds a helper with empty extra parameters and runs initAppAuth before returning it, so
     * callers can build or handle auth requests at once.
     */
    AuthHelper createChangePasswordHelper(Context context) {
        AuthHelper changePasswordHelper = new AuthHelper(context, new HashMap<>());
        changePasswordHelper.initAppAuth(context);
        return changePasswordHelper;
    }

    abstract String getPageName();

    abstract String getStartUrl();

    /**
     * Extra analytics parameters merged into every event by getEventParams; null here adds none.
     */
    Map<String, Object> getExtraParams() {
        return null;
    }


    /**
     * Inflates the layout, picks the background and configures the WebView. Only the listed
     * failure kinds are turned into a logged error and an error dialog that finishes the activity;
     * any other exception is thrown again.
     */
    @VisibleForTesting
    void initWebView() {
        try {
            setLayout();
            webView = findViewById(ResIds.webView);
            // The theme check is a case-sensitive substring test, so only names containing
            // lowercase "dark" get the black background.
            if (getThemeName().contains("dark")) {
                webView.setBackgroundColor(Color.BLACK);
            } else {
                webView.setBackgroundColor(Color.WHITE);
            }
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            progressBar = findViewById(ResIds.progressBar);
            configureWebView();
        } catch (Exception ex) {
            if ((ex instanceof IllegalArgumentException)
                    || (ex instanceof InflateException)
                    || (ex instanceof InvocationTargetException)
                    || (UiUtils.hasCause(ex, PackageManager.NameNotFoundException.class))) {
                AnalyticsLogger.getInstance().logErrorMessage("phnx_webview_exception", ex.getClass().toString());
                DialogHelper.showMessageAndFinish(this, getString(ResStrings.webViewInitError));
            } else {
                throw ex;
            }
        }
    }

    /**
     * Reads the global setting with a default of 0, so an unset value counts as airplane mode off.
     */
    boolean isAirplaneModeOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Reads the theme attribute's string value; initWebView uses it only to choose the background
     * colour.
     */
    @VisibleForTesting
    String getThemeName() {
        return (String) UiUtils.ThemeUtils.resolveThemeAttribute(this, ResAttrs.themeName).string;
    }

    /**
     * Loads specified URL with cookies set from
     * either identity credentials from account or
     * cookies from the current session.
     *
     * @param loadUrl URL to load in WebView
     */
    protected void loadPageWithCookies(final String loadUrl) {
        // Gets the CookieManager only to test that the WebView can load, before any cookie work
        // starts; the instance is not kept.
        try {
            CookieManager.getInstance();
        } catch(Exception ex) {
            // CookieManager fails when the WebView package is missing or cannot be loaded
            if(UiUtils.messageContains(ex, "MissingWebViewPackageException")) {
                AnalyticsLogger.getInstance().logErrorMessage("phnx_webview_exception", ex.getClass().toString());
                DialogHelper.showMessageAndFinish(this, getString(ResStrings.webViewMissingError));
                return;
            } else if ((ex instanceof AndroidRuntimeException)
                    && UiUtils.hasCause(ex, InvocationTargetException.class)
                    && ex.getCause().getCause() != null
                    && UiUtils.hasCause(ex.getCause().getCause(), UnsatisfiedLinkError.class)){
                AnalyticsLogger.getInstance().logErrorMessage("phnx_webview_exception", ex.getClass().toString());
                DialogHelper.showMessageAndFinish(this, getString(ResStrings.webViewLoadError));
                return;
            } else {
                throw ex;
            }
        }
        // A null session (no stored account for userName) uses the synchronous path on the current
        // thread; a known account is prepared on a background thread because loginWithAccount may
        // wait for a network exchange.
        final AccountSession accountSession = (AccountSession) AuthManagerImpl.getInstance(this).getAccountById(userName);
        if(accountSession == null) {
            clearCookiesSync();
            runCookieTask();
            setCookiesFromSession();
            setCookiesFromStore(loadUrl);
            // Without an account, only these two subclasses load the page; every other screen
            // finishes at once.
            if(this instanceof TrapActivity || this instanceof AuthWebViewActivity) {
                loadUrl(loadUrl);
            } else {
                finish();
            }
        }  else {
            // Closing the shared condition before the cookies are cleared makes loadUrl and
            // shouldOverrideUrlLoading wait until loginWithAccount has set the account cookies and
            // opened it again.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    pageReadyCondition.close();
                    clearCookiesSync();
                    runCookieTask();
                    setCookiesFromStore(loadUrl);
                    loginWithAccount(accountSession, loadUrl);
                }
            });

        }
    }

    /**
     * Called for mobile exchange paths that handleInternalUrl does not handle itself; the base
     * version only finishes on "dismiss", the path that getDismissUrl produces.
     */
    protected void handleCustomUrl(Context context, String path, HashMap<String, String> queryParams) {
        if ("dismiss".equals(path)) {
            finish();
        }
    }

    /**
     * Error callbacks can arrive off the UI thread, so the dialog work is posted to it.
     */
    private void invokeErrorOnUiThread(final int errorCode) {
        runOnUiThread(() -> handleErrorCode(errorCode));
    }

    /**
     * Does nothing if the WebView was never created, for example when initWebView failed;
     * otherwise it makes the view visible, hides the progress bar and loads with getHeaders.
     */
    private void showWebViewAndLoad(String url) {
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
            UiUtils.ProgressBarUtils.hideProgressBar(progressBar);
            webView.loadUrl(url, getHeaders());
        }
    }

    /**
     * Only -24 gets the network dialog, passed the generic error text so it shows the message
     * form; -21 and every other code show the retry or cancel dialog for userName.
     */
    private void handleErrorCode(int errorCode) {
        // Error codes reported by the identity exchange callbacks
        if (-21 == errorCode) {
            showErrorDialog(userName);
        } else if (-24 == errorCode) {
            showNetworkErrorDialog(getString(ResStrings.genericErrorText));
        } else {
            showErrorDialog(userName);
        }
    }

    @VisibleForTesting
    void loginWithAccount(final AccountSession accountSession, final String loadUrl) {
        // Threshold in seconds; expiry time and current time are also compared in seconds.
        int idThresholdTime = PhoenixConfig.getInstance(this).getIdentityRefreshThresholdSeconds();
        // An exchange is needed unless the action is "phoenix_sign_in", and only when identity
        // cookies are missing or empty or expire within the threshold. With a threshold of 300 and
        // expiry 120 seconds away, 120 < 300, so the exchange runs.
        if ((!"phoenix_sign_in".equals(getIntent().getAction())) && (accountSession.getIdentityCookies() == null ||
                accountSession.getIdentityCookies().isEmpty() ||
                ((accountSession.getIdentityCredentialsExpiryTime() - System.currentTimeMillis()/1000) < idThresholdTime))) {
            accountSession.exchangeIdentity(this, new SuccessCallback() {
                @Override
                public void onSuccess() {
                    setAccountCookies(accountSession);
                    pageReadyCondition.open();
                    Uri baseUri = Uri.parse(loadUrl);
                    // After an exchange, the load URL's tcrumb query parameter is set to the
                    // session's current value before loading.
                    String authUrl = PhoenixUtils.UriQueryUtils.replaceQueryParameter(baseUri, "tcrumb", accountSession.getTcrumb()).build().toString();
                    loadUrl(authUrl);
                }
                @Override
                public void onError(int errorCode) {
                    pageReadyCondition.open();
                    invokeError(BaseWebViewActivity.this, errorCode);
                }
            });
        } else {
            // Cookies are still fresh, so the stored ones are applied without contacting the
            // server.
            setAccountCookies(accountSession);
            pageReadyCondition.open();
            loadUrl(loadUrl);
        }
    }

    @VisibleForTesting
    void clearCookiesSync() {
        // Blocks until the cookie manager has removed all cookies
        final ConditionVariable condition = newConditionVariable();
        HandlerThread thread = createHandlerThread();
        thread.start();
        Handler handler = createHandler(thread.getLooper());
        handler.post(() -> clearCookiesAsync(condition));

        condition.block();
        // Closing after block resets the condition; a new one is created on each call.
        condition.close();
        thread.quitSafely();
    }

    @VisibleForTesting
    void setCookiesFromStore(final String loadUrl) {
        if(!URLUtil.isValidUrl(loadUrl)) {
            return;
        }
        // Does nothing for an invalid URL or when no stored cookie exists. Cookies are set in
        // order: A1, then A3 when present.
        ACookie phnx_cookies = AcookieProvider.getInstance(getApplicationContext()).getCookieForUrl(loadUrl);
        if(phnx_cookies != null) {
            getCookieManager().setCookie(loadUrl, phnx_cookies.getA1());
            if(phnx_cookies.getA3() != null) {
                getCookieManager().setCookie(loadUrl, phnx_cookies.getA3());
            }
        }
    }

    @VisibleForTesting
    void setCookiesFromSession() {
        String url;
        CookieData cookieData = CookieValueGenerator.getInstance(this).getCookieData();
        if(cookieData != null) {
            HttpCookie cookie = cookieData.cookie;
            if(cookie != null && !cookie.hasExpired()) {
                url = cookie.getDomain();
                String cookiesString = cookie.getName() + "=" + cookie.getValue();
                getCookieManager().setCookie(url, cookiesString);
            }
        }
        String cookieString = ((AuthManagerImpl) AuthManagerImpl.getInstance(this)).getFscCookie();
        if (!TextUtils.isEmpty(cookieString)) {
            getCookieManager().setCookie("https://login.example", cookieString);
        }
    }

    // Removes all cookies and opens the condition once done
    private void clearCookiesAsync(ConditionVariable condition) {
        getCookieManager().removeAllCookies(success -> openConditionOnCookiesCleared(condition, success));
    }

    /**
     * Opens the condition whether or not removal succeeded, so clearCookiesSync never waits on a
     * failed removal.
     */
    private static void openConditionOnCookiesCleared(ConditionVariable condition, Boolean success) {
        condition.open();
    }

    /**
     * Subclasses override this to supply a different layout; initWebView then expects views with
     * the webView and progressBar ids in it.
     */
    protected void setLayout() {
        setContentLayout(ResLayouts.webViewActivity);
    }

    protected void setContentLayout(int phoenixWebViewLayout) {
        setContentView(phoenixWebViewLayout);
    }

    @VisibleForTesting
    void setAccountCookies(AccountSession accountSession) {
        for (HttpCookie cookie : accountSession.getIdentityCookies()) {
            String url;
            if (cookie.getSecure()) {
                url = "https://" + cookie.getDomain();
                getCookieManager().setCookie(url, cookie.toString());
            } else {
                url = cookie.getDomain();
                getCookieManager().setCookie(url, cookie.toString());
            }
        }
    }

    /**
     * Runs the page's navigation: it catches mobile exchange and sign-in redirect URLs, logs load
     * and SSL errors, and sends bridge requests through interceptRequest.
     */
    class PhoenixWebViewClient extends WebViewClient {

        /**
         * Prefix match against the configured mobile exchange origin; empty or null URLs never
         * match.
         */
        boolean isMobileExchangeUrl(String url) {
            return !TextUtils.isEmpty(url) && url.startsWith(getMobileExchangeUrl(BaseWebViewActivity.this));
        }

        /**
         * Builds a new AuthSession on each check and compares the URL with its redirect URI as a
         * prefix.
         */
        private boolean isSignInRedirect(String url) {
            AuthSession config = new AuthSession(BaseWebViewActivity.this);
            return !TextUtils.isEmpty(url) && url.startsWith(config.getRedirectUri().toString());
        }

        /**
         * Outside the change-password flow, the redirect URL goes back to the caller as the result
         * data with the federatedIdp flag. Inside it, the response is handed to AppAuth and the
         * saved redirect is reloaded on success.
         */
        private void handleAuthResult(Context context, String url) {
            if (!changePasswordFlow) {
                Intent result = new Intent();
                result.setData(Uri.parse(url));
                result.putExtra("com.quatador.mobile.platform.phoenix.core.AuthActivity.federatedIdp", federatedIdp);
                setResult(Activity.RESULT_OK, result);
                finish();
            } else {
                // The helper can be null here after recreation, because only changePasswordFlow
                // and the redirect are restored from saved state.
                if (changePasswordHelper == null) {
                    changePasswordHelper = createChangePasswordHelper(context);
                }
                Uri authResponseUri = Uri.parse(url);
                changePasswordHelper.handleAuthResponse(context, authResponseUri, new AuthHelper.ResultCallback() {
                    @Override
                    public void onResult(int result, Intent data, AuthError error) {
                        if (result == Activity.RESULT_OK) {
                            // The callback may run off the UI thread, so both the reload and the
                            // error dialog are posted to it.
                            if (changePasswordRedirect != null) {
                                runOnUiThread(() -> reloadChangePasswordRedirect());
                            } else {
                                AnalyticsLogger.getInstance().logErrorMessage(
                                        "phnx_webview_change_password_no_redirect_url",
                                        "No saved redirect url for change password flow");
                                runOnUiThread(() -> showLoadError());
                            }
                        } else if (result == 9001) {
                            Map<String, Object> eventParams = AnalyticsLogger.addOrigin(null, "change_password_auth_flow");
                            AnalyticsLogger.getInstance().logErrorWithParams(
                                    "phnx_webview_change_password_auth_flow_fail",
                                    error.getErrorCode(), error.getErrorMessage(), eventParams);
                            runOnUiThread(() -> showLoadError());
                        } else {
                            AnalyticsLogger.getInstance().logErrorMessage(
                                    "phnx_webview_change_password_auth_flow_fail",
                                    "Unknown error in auth response " + result + " " + error.getErrorMessage());
                            runOnUiThread(() -> showLoadError());
                        }
                    }
                });
            }
        }

        private void reloadChangePasswordRedirect() {
            loadPageWithCookies(changePasswordRedirect);
        }

        /**
         * Strips the leading slash from the URI path to get the command. For example, a mobile
         * exchange URL with path "/refresh_cookies" gives "refresh_cookies". Unknown commands go
         * to handleCustomUrl with the parsed query parameters.
         */
        private void handleInternalUrl(Context context, String url) {
            Uri mobileExchangeUri = Uri.parse(url);
            String path;
            String p = mobileExchangeUri.getPath();
            if (p.length() > 0) {
                path = p.substring(1);
            } else {
                path = "";
            }
            Map<String, Object> params = getEventParams(url);
            HashMap<String, String> queryParams = AccountUtils.getQueryParams(mobileExchangeUri);
            switch (path) {
                case "refresh_cookies":
                    AnalyticsLogger.getInstance().logEvent("phnx_webview_refresh_cookies", params);
                    refreshCookies(context, mobileExchangeUri, params);
                    break;
                case "refresh_oath_tokens":
                    AnalyticsLogger.getInstance().logEvent("phnx_webview_refresh_oath_tokens", params);
                    // The page to show after re-auth comes from openUrl; a missing or empty value
                    // falls back to the start URL.
                    changePasswordRedirect = mobileExchangeUri.getQueryParameter("openUrl");
                    if(changePasswordRedirect == null || changePasswordRedirect.isEmpty()) {
                        changePasswordRedirect = getStartUrl();
                    }
                    changePasswordHelper = createChangePasswordHelper(context);
                    AuthorizationRequest.Builder requestBuilder = changePasswordHelper.getAuthRequestBuilder();
                    // Clearing the prompt lets the auth request build without an explicit prompt
                    // parameter.
                    requestBuilder.setPrompt(null);
                    // Set before the auth page loads, so the redirect that comes back is handled
                    // by handleAuthResult's change-password branch.
                    changePasswordFlow = true;

                    String refreshUrl = requestBuilder.build().toUri().toString();
                    loadUrl(refreshUrl);
                    // The WebView is hidden and the progress bar shown while the auth round trip
                    // runs; showWebViewAndLoad makes the view visible again on the next load.
                    progressBar.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.INVISIBLE);
                    break;
                case "openurl":
                    AnalyticsLogger.getInstance().logEvent("phnx_open_url", params);
                    String urlToOpen = mobileExchangeUri.getQueryParameter("url");
                    // Opens the url parameter in an external app; if no activity can handle it,
                    // the URL is loaded in this WebView with cookies instead.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToOpen));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        AnalyticsLogger.getInstance().logEvent("phnx_no_browser", null);
                        loadPageWithCookies(urlToOpen);
                    }
                    break;
                default:
                    handleCustomUrl(context, path, queryParams);
            }
        }

        /**
         * Allows one identity exchange per activity. It works out the return page from "done",
         * then ".done", then the start URL, exchanges the account's identity and reloads that page
         * with fresh cookies. Without a user name or a stored account, it shows the load error.
         */
        void refreshCookies(Context context, Uri mobileExchangeUri, Map<String, Object> params) {
            if (retryCount >= 1) {
                AnalyticsLogger.getInstance().logEvent("phnx_webview_refresh_cookies_max_retry", params);
                showLoadError();
                return;
            }

            String done = mobileExchangeUri.getQueryParameter("done");
            if (StringUtils.isEmpty(done)) {
                done = mobileExchangeUri.getQueryParameter(".done");
            }
            if (StringUtils.isEmpty(done)) {
                done = getStartUrl();
            }

            if(!StringUtils.isEmpty(userName)) {
                AccountSession accountSession = (AccountSession) AuthManagerImpl.getInstance(context).getAccountById(userName);

                if (accountSession != null) {
                    retryCount++;

                    final String doneUrl = done;
                    // The calling thread blocks here until either exchange callback opens the
                    // condition, so handling the URL does not return before the exchange ends.
                    final ConditionVariable condition = new ConditionVariable();
                    accountSession.exchangeIdentity(context, new SuccessCallback() {
                        @Override
                        public void onSuccess() {
                            runOnUiThread(() -> reloadPage(doneUrl));
                            condition.open();
                        }
                        @Override
                        public void onError(int errorCode) {
                            ErrorCodeMapper.addErrorInfo(params, errorCode);
                            AnalyticsLogger.getInstance().logEvent("phnx_webview_refresh_cookies_failure", params);
                            invokeError(BaseWebViewActivity.this, errorCode);
                            condition.open();
                        }
                    });
                    condition.block();
                    condition.close();
                } else {
                    AnalyticsLogger.getInstance().logEvent("phnx_webview_refresh_cookies_no_account", params);
                    showLoadError();
                }
            } else {
                showLoadError();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Legacy error callback: logs the failing URL, error code and description under
            // "phnx_<page>_page_error" and then keeps the default behaviour; it does not show a
            // dialog.
            Map<String, Object> errorInfo = getEventParams(failingUrl);
            errorInfo.put("error_code", errorCode);
            errorInfo.put("p_e_msg", description);
            AnalyticsLogger.getInstance().logEvent(
                    "phnx_" + getPageName() + "_page_error", errorInfo);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError errorResponse) {
            super.onReceivedError(view, req, errorResponse);
        }

        /**
         * Any SSL error is logged with its primary error code, shows the load error dialog and
         * cancels the request, so the page never loads past a certificate problem.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            String failingUrl = view.getUrl();
            Map<String, Object> errorInfo = getEventParams(failingUrl);
            errorInfo.put("error_code", error.getPrimaryError());
            errorInfo.put("p_e_msg", "SSL Error");
            AnalyticsLogger.getInstance().logEvent(
                    "phnx_" + getPageName() + "_page_error", errorInfo);
            showLoadError();
            handler.cancel();
            view.stopLoading();
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            UiUtils.ProgressBarUtils.hideProgressBar(progressBar);
            // Once the WebView has no back history, the federated flag no longer applies and is
            // cleared.
            if (!webView.canGoBack()) {
                federatedIdp = false;
            }
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            pageReadyCondition.block(); // Wait for existing cookies to be set
            boolean result = false;
            if (isMobileExchangeUrl(url)) {
                handleInternalUrl(view.getContext(), url);
                result = true;
            }
            if (isSignInRedirect(url)) {
                handleAuthResult(view.getContext(), url);
                result = true;
            }
            return result;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            pageReadyCondition.block(); // wait for previous cookie syncing
            boolean result = false;
            if (isMobileExchangeUrl(req.getUrl().toString())) {
                handleInternalUrl(view.getContext(), req.getUrl().toString());
                result = true;
            }
            if (isSignInRedirect(req.getUrl().toString())) {
                handleAuthResult(view.getContext(), req.getUrl().toString());
                result = true;
            }
            return result;
        }

        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse resourceResponse = interceptRequest(url);

            if (resourceResponse == null) {
                return super.shouldInterceptRequest(view, url);
            }
            return resourceResponse;
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            WebResourceResponse resourceResponse = interceptRequest(request.getUrl().toString());

            if (resourceResponse == null) {
                return super.shouldInterceptRequest(view, request.getUrl().toString());
            }
            return resourceResponse;
        }
    }

    /**
     * Answers the bridge endpoints under the createUrl base. The getSecurityKey and
     * createSecurityKey endpoints share one FidoWebHandler; getDeviceCapability uses one
     * FidoAvailabilityHandler. Any other URL returns null and loads normally.
     */
    protected WebResourceResponse interceptRequest(final String url) {
        if (url.startsWith(WebBridgeResponses.createUrl(this, "/phoenix/v1/getSecurityKey")) ||
                url.startsWith(WebBridgeResponses.createUrl(this, "/phoenix/v1/createSecurityKey"))) {
            if (fidoHandler == null) {
                fidoHandler = new FidoWebHandler();
            }
            return fidoHandler.handleRequest(this, url);
        } else if (url.startsWith(WebBridgeResponses.createUrl(this, "/phoenix/v1/getDeviceCapability"))) {
            if (deviceCapabilityHandler == null) {
                deviceCapabilityHandler = new FidoAvailabilityHandler();
            }
            return deviceCapabilityHandler.handleAvailabilityCheck(this, url);
        }
        return null;
    }

    /**
     * Extra headers for every load made through showWebViewAndLoad; the base adds none.
     */
    protected Map<String, String> getHeaders() {
        return new HashMap<>();
    }

    protected PhoenixWebViewClient getWebViewClientInstance() {
        if (webViewClient == null) {
            webViewClient = new PhoenixWebViewClient();
        }
        return webViewClient;
    }

    /**
     * Starts a new sign-in with the user name as the login hint and the page name as origin data;
     * onRetryDialogClick finishes this activity right after calling it.
     */
    void startSignIn(String username) {
        AnalyticsLogger.getInstance().logEvent("phnx_webview_refresh_cookies_sign_in_start", getEventParams(null));
        Intent signInRequest = new LoginIntentBuilder()
                .setLoginHint(username)
                .buildIntent(this);
        signInRequest.putExtra("com.quatador.mobile.platform.phoenix.core.OriginData", getPageName());
        startActivityForResult(signInRequest, 9002);
    }

    /**
     * Reloads by running the full cookie preparation again rather than calling the WebView's
     * reload.
     */
    void reloadPage(String url) {
        loadPageWithCookies(url);
    }

    /**
     * Configures WebView with required params.
     */
    @VisibleForTesting
    void configureWebView() {
        webView.setWebViewClient(getWebViewClientInstance());

        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
    }

    /**
     * Builds the mobile exchange origin by putting "mobileexchange." in front of the configured
     * top-level domain over HTTPS. It throws IllegalArgumentException when the manifest or
     * resource value is empty.
     */
    static String getMobileExchangeUrl(Context ctx) {
        String host = PhoenixUtils.ManifestMetadata.getStringOrResource(ctx, "phoenix_oath_idp_top_level_domain", PhoenixUtils.ManifestMetadata.TOP_LEVEL_DOMAIN_RES_ID);

        if (StringUtils.isEmpty(host)) {
            throw new IllegalArgumentException("oath_idp_top_level_domain is missing");
        }

        return String.format("https://mobileexchange.%s", host);
    }

    /**
     * Produces the mobile exchange origin with a "dismiss" path segment, which handleInternalUrl
     * passes to handleCustomUrl and which then finishes the activity.
     */
    static String getDismissUrl(Context context) {
        return Uri.parse(getMobileExchangeUrl(context)).buildUpon().appendPath("dismiss").toString();
    }

    @VisibleForTesting
    protected void runCookieTask() {
        CookieSyncTask cookieSyncTask = createCookieTask();
        cookieSyncTask.execute();
    }

    CookieSyncTask createCookieTask() {
        return new CookieSyncTask(getCookieManager());
    }

    /**
     * Fetches the analytics cookie in the background and writes it into the cookie manager. It
     * holds only a weak reference to the manager, and the write is skipped if the manager has been
     * collected.
     */
    static class CookieSyncTask extends AsyncTask<Void, Void, HttpCookie> {
        private WeakReference<CookieManager> cookieManagerRef;

        CookieSyncTask(CookieManager cookieManager) {
            this.cookieManagerRef = new WeakReference<>(cookieManager);
        }

        @Override
        protected HttpCookie doInBackground(Void... voids) {
            return OathAnalytics.Companion.getInstance().getCookie();
        }

        @Override
        protected void onPostExecute(HttpCookie cookie) {
            if (cookie == null) {
                return;
            }

            if (cookieManagerRef.get() != null) {
                String cookies = cookie.toString();
                if (!cookies.contains(" Secure")) {
                    cookies = cookies.concat(cookie.getSecure() ? "; Secure" : "");
                }
                if (!cookies.contains(" HttpOnly")) {
                    cookies = cookies.concat("; HttpOnly");
                }
                if (!cookies.contains(" MaxAge=")) {
                    cookies = cookies.concat("; MaxAge=" + cookie.getMaxAge());
                }
                if (cookies.contains(" Secure")) {
                    String url = "https://" + cookie.getDomain();
                    cookieManagerRef.get().setCookie(url, cookies);
                } else {
                    cookieManagerRef.get().setCookie(cookie.getDomain(), cookies);
                }
            }
        }
    }

    /**
     * Factory for the condition that clearCookiesSync waits on; overriding it changes only that
     * wait.
     */
    ConditionVariable newConditionVariable() {
        return new ConditionVariable();
    }

    /**
     * Creates the CookieSyncManager instance before getting the CookieManager the first time, then
     * reuses the cached manager.
     */
    protected CookieManager getCookieManager() {
        if (cookieManager == null) {
            CookieSyncManager.createInstance(getApplicationContext());
            cookieManager = CookieManager.getInstance();
        }
        return cookieManager;
    }

    /**
     * Thread factory for clearCookiesSync; each call makes a new thread, which clearCookiesSync
     * quits after use.
     */
    HandlerThread createHandlerThread() {
        return new HandlerThread("PhoenixBaseWebView");
    }

    Handler createHandler(Looper looper) {
        return new Handler(looper);
    }

    /**
     * Can be called from background threads. Non-HTTPS URLs are logged and finish the activity.
     * Otherwise it waits for pageReadyCondition, logs the page start event and posts the actual
     * load to the UI thread.
     */
    void loadUrl(String url) {
        if (!URLUtil.isHttpsUrl(url)) {
            // log and don't attempt to load the WebView
            AnalyticsLogger.getInstance().logErrorMessage("phnx_non_https_webview_url", url);
            finish();
            return;
        }

        pageReadyCondition.block(); // wait for prev cookie syncing
        AnalyticsLogger.getInstance().logEvent("phnx_" + getPageName() + "_page_start", getEventParams(url));
        runOnUiThread(() -> showWebViewAndLoad(url));
    }

    @VisibleForTesting
    void showLoadError() {
        if (isFinishing()) {
            return;
        }
        UiUtils.ProgressBarUtils.hideProgressBar(progressBar);
        DialogHelper.showMessageAndFinish(this, getString(ResStrings.pageLoadError));
    }

    /**
     * Shows a retry or cancel dialog that cannot be dismissed by back or outside touches. Retry
     * starts sign-in for the given user and finishes; cancel just finishes. If the activity is
     * already finishing, it only logs.
     */
    void showErrorDialog(final String username) {
        if (!isFinishing()) {
            final Dialog dialog = new Dialog(this);
            DialogContentBuilder.setupTwoButtonDialog(dialog,
                    getString(ResStrings.genericErrorText),
                    getString(ResStrings.errorDialogMessage),
                    getString(ResStrings.retryButton), (view) -> onRetryDialogClick(dialog, username, view),
                    getString(ResStrings.cancelButton), (view) -> onCancelDialogClick(dialog, view)
            );
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            AnalyticsLogger.getInstance().logErrorMessage("phnx_webview_activity_is_finished", null);
        }
    }

    /**
     * Shows a error dialog which has a message related to Network error
     */
    void showNetworkErrorDialog(final String showVerboseErrDialog) {
        if (isAirplaneModeOn(this)) {
            final Dialog dialog = new Dialog(this);
            DialogContentBuilder.setupTwoButtonDialog(dialog,
                    getString(ResStrings.airplaneModeTitle),
                    getString(ResStrings.airplaneModeMessage),
                    getString(ResStrings.cancelButton), (view) -> onOkDialogClick(dialog, view),
                    getString(ResStrings.settingsButton), (view) -> onSettingsDialogClick(dialog, view)
            );
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            if (!isFinishing()) {
                dialog.show();
            }
        } else {
            final Dialog dialog = new Dialog(this);
            if(TextUtils.isEmpty(showVerboseErrDialog)) {
                DialogContentBuilder.setupSingleButtonDialog(dialog,
                        getString(ResStrings.noNetworkTitle),
                        getString(ResStrings.dismissButton), (view) -> onDismissDialogClick(dialog, view)
                );
            } else {
                DialogContentBuilder.setupMessageDialog(dialog,
                        showVerboseErrDialog,
                        getString(ResStrings.networkErrorTitle),
                        getString(ResStrings.dismissButton), (view) -> onCloseDialogClick(dialog, view)
                );
            }

            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            if (!isFinishing()) {
                dialog.show();
            }
        }
    }

    private void onRetryDialogClick(Dialog dialog, String username, View view) {
        dialog.dismiss();
        startSignIn(username);
        finish();
    }

    private void onCancelDialogClick(Dialog dialog, View view) {
        dialog.dismiss();
        finish();
    }

    private void onOkDialogClick(Dialog dialog, View view) {
        BaseWebViewActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                finish();
            }
        });
    }

    private void onSettingsDialogClick(Dialog dialog, View view) {
        // Opens system settings as a new task and finishes this activity, so returning from
        // settings does not bring back this screen.
        BaseWebViewActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                dialog.dismiss();
                finish();
            }
        });
    }

    private void onDismissDialogClick(Dialog dialog, View view) {
        dialog.dismiss();
        finish();
    }

    private void onCloseDialogClick(Dialog dialog, View view) {
        dialog.dismiss();
        finish();
    }

    /**
     * Static entry point used by the anonymous callbacks to reach the private UI-thread dispatch.
     */
    static void invokeError(BaseWebViewActivity activity, int errorCode) {
        activity.invokeErrorOnUiThread(errorCode);
    }


    /**
     * Passes FIDO request results to the {@link FidoWebHandler}.
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only the two request codes checked here are forwarded to the FIDO handler; every result
        // still reaches the superclass.
        if(requestCode == 3438 || requestCode == 3437) {
            if (fidoHandler != null) {
                fidoHandler.onActivityResult(requestCode, resultCode, data, this);
            } else {
                AnalyticsLogger.getInstance().logErrorMessage("xhr_request_handler_is_null", "Fido handler is null");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation, the user, retry count and flow flags come from saved state, so a used
        // refresh retry stays used; a fresh start reads the user from the intent and sets the
        // partner flag from the intent action.
        if(savedInstanceState != null) {
            userName = savedInstanceState.getString("saved_user_name");
            this.retryCount = savedInstanceState.getInt("com.quatador.mobile.platform.phoenix.core.BaseWebViewActivity.SavedRetryCount", 0);
            this.partnerAuthFlow = savedInstanceState.getBoolean("com.quatador.mobile.platform.phoenix.core.BaseWebViewActivity.SavedIsPartnerAuthFlow");
            this.changePasswordRedirect = savedInstanceState.getString("com.quatador.mobile.platform.phoenix.core.BaseWebViewActivity.SavedChangePasswordRedirect");
            this.changePasswordFlow = savedInstanceState.getBoolean("com.quatador.mobile.platform.phoenix.core.BaseWebViewActivity.SavedIsChangePasswordFlow", false);
        } else {
            userName = getIntent().getStringExtra("userName");
            this.partnerAuthFlow = "phoenix_partner_auth".equals(getIntent().getAction());
            this.retryCount = 0;
            this.changePasswordRedirect = "";
        }

        // Without a network, the WebView is never set up or loaded; the network dialog is shown
        // and a page error with code 1 is logged against the start URL.
        if (!NetworkClient.isNetworkConnected(getApplicationContext())) {
            showNetworkErrorDialog(null);
            Map<String, Object> errorInfo = getEventParams(getStartUrl());
            errorInfo.put("error_code", 1);
            errorInfo.put("p_e_msg", "No Network");
            AnalyticsLogger.getInstance().logEvent(
                    "phnx_" + getPageName() + "_page_error", errorInfo);
        } else {
            initWebView();
            loadPageWithCookies(getStartUrl());
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the same five values that onCreate restores; the keys must match those used there.
        outState.putString("saved_user_name", userName);
        outState.putInt("com.quatador.mobile.platform.phoenix.core.BaseWebViewActivity.SavedRetryCount", retryCount);
        outState.putBoolean("com.quatador.mobile.platform.phoenix.core.BaseWebViewActivity.SavedIsPartnerAuthFlow", partnerAuthFlow);
        outState.putString("com.quatador.mobile.platform.phoenix.core.BaseWebViewActivity.SavedChangePasswordRedirect", changePasswordRedirect);
        outState.putBoolean("com.quatador.mobile.platform.phoenix.core.BaseWebViewActivity.SavedIsChangePasswordFlow", changePasswordFlow);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        // UiUtils.setSecureFlag is applied only when the app is not debuggable and the installer
        // check returns false; this is done before super.onStart.
        if (!PhoenixUtils.AppSecurityChecks.isDebuggable(getApplicationContext()) &&
                (!PhoenixUtils.AppSecurityChecks.isInstalledFromTrustedStore(getApplicationContext()))) {
            UiUtils.setSecureFlag(this);
        }
        super.onStart();
    }

    /**
     * Adds path info for the URL to the subclass's extra parameters; every analytics event in this
     * class is built this way.
     */
    Map<String, Object> getEventParams(String url) {
        return AnalyticsLogger.addPathInfo(getExtraParams(), url);
    }
}
