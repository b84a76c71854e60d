/*
 * A web page activity that reports its page name as trap and reads its start address from
 * EXTRA_URL. Its nested IntentBuilder fills that extra and the trap type, origin and account id,
 * then aims the intent at this class.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;

/**
 * A trap (privacy consent, account trap) shown as a web page for the account.
 */
public class TrapActivity extends BaseWebViewActivity {
    static final String EXTRA_URL = "com.quatador.mobile.platform.phoenix.core.TrapActivity.url";
    static final String EXTRA_TRAP_TYPE = "com.quatador.mobile.platform.phoenix.core.TrapActivity.trapType";
    static final String EXTRA_ORIGIN = "com.quatador.mobile.platform.phoenix.core.TrapActivity.origin";

    @Override
    String getPageName() {
        return "trap";
    }

    @Override
    String getStartUrl() {
        return getIntent().getStringExtra(EXTRA_URL);
    }

    static class IntentBuilder {
        private final Intent intent = new Intent();

        IntentBuilder setUrl(String url) {
            intent.putExtra(EXTRA_URL, url);
            return this;
        }

        IntentBuilder setAccountId(String guid) {
            // The guid is stored under the plain key "userName", not under a TrapActivity-prefixed
            // key, so any reader must use that exact key.
            intent.putExtra("userName", guid);
            return this;
        }

        IntentBuilder setTrapType(String type) {
            intent.putExtra(EXTRA_TRAP_TYPE, type);
            return this;
        }

        IntentBuilder setOrigin(String origin) {
            intent.putExtra(EXTRA_ORIGIN, origin);
            return this;
        }

        Intent build(Context context) {
            // setClass returns this same Intent, so each build call hands back the one shared
            // instance with every extra set so far.
            return intent.setClass(context, TrapActivity.class);
        }
    }
}
