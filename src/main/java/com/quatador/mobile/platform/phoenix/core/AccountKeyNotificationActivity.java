package com.quatador.mobile.platform.phoenix.core;

import android.net.Uri;

/**
 * The account key page of a notification's "path", for the account under "userName", on the
 * session host like AccountKeyAuthService.
 */
public class AccountKeyNotificationActivity extends BaseWebViewActivity {

    @Override
    String getPageName() {
        return "account_key_notification";
    }

    @Override
    String getStartUrl() {
        Uri.Builder builder = new Uri.Builder().scheme("https").authority(new AuthSession(this).getHost())
                .appendEncodedPath(Uri.parse(getIntent().getStringExtra("path")).getEncodedPath());
        return new BaseUri(builder).setUriBuilder(this).build().toString();
    }
}
