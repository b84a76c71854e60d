/*
 * Builds the intent for the terms and privacy screen, with the caller's legal launch type as an
 * int extra. Each call updates and returns the one Intent made in the constructor.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;

public class TermsAndPrivacyIntentBuilder {
    private Intent intent;

    public TermsAndPrivacyIntentBuilder() {
        intent = new Intent();
    }

    public Intent buildIntent(Context context, int type) {
        intent.setClass(context, TermsAndPrivacyActivity.class);
        intent.putExtra("com.quatador.mobile.platform.phoenix.core.TermsAndPrivacyActivity.LegalLaunchType", type);
        return intent;
    }
}
