package com.quatador.mobile.platform.phoenix.core;

/**
 * The sign-in page in a WebView; PhoenixWebViewClient returns the redirect URI as the result.
 */
public class AuthWebViewActivity extends BaseWebViewActivity {
    static final String EXTRA_URL = "com.quatador.mobile.platform.phoenix.core.AuthWebViewActivity.url";
    boolean isGooglePlusFlow;

    @Override
    String getPageName() {
        return "sign_in";
    }

    @Override
    String getStartUrl() {
        return getIntent().getStringExtra(EXTRA_URL);
    }

    /**
     * With no page loaded there is nothing to go back to after a failed Google sign-in.
     */
    boolean shouldFinish() {
        return webView.getUrl() == null;
    }
}
