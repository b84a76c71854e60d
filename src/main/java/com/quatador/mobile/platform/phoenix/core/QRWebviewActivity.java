/*
 * A web page activity that reads its start address from the EXTRA_URL extra and reports its page
 * name as qr_confirmation.
 */
package com.quatador.mobile.platform.phoenix.core;

/**
 * The QR sign-in confirmation page that QrLoginActivity opens.
 */
public class QRWebviewActivity extends BaseWebViewActivity {
    static final String EXTRA_URL = "com.quatador.mobile.platform.phoenix.core.QRWebviewActivity.url";

    @Override
    String getPageName() {
        return "qr_confirmation";
    }

    @Override
    String getStartUrl() {
        return getIntent().getStringExtra(EXTRA_URL);
    }
}
