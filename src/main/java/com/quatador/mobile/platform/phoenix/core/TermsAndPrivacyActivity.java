package com.quatador.mobile.platform.phoenix.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Fetches the legal links for the current account with LegalLinksTask and opens one of them:
 * LegalLaunchType 1 the privacy policy, any other the terms of service.
 */
public class TermsAndPrivacyActivity extends PhoenixBaseActivity {

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int type = getIntent().getIntExtra("com.quatador.mobile.platform.phoenix.core.TermsAndPrivacyActivity.LegalLaunchType", 0);
        new LegalLinksTask(new LegalLinksTask.LegalLinksCallback() {
            @Override
            public void onSuccess(LegalLinks legalLinks) {
                String url = type == 1 ? legalLinks.getPrivacyUrl() : legalLinks.getUtosUrl();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                finish();
            }

            @Override
            public void onError(int errorCode) {
                finish();
            }
        }).execute(getApplicationContext(), CurrentAccount.get(this));
    }
}
