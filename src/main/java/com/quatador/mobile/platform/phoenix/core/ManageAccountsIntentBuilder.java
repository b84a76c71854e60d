package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;

/**
 * This class is used to create Manage accounts Intent.
 */

public class ManageAccountsIntentBuilder {
    /**
     * One intent per builder: build returns the same instance every time, and extras set earlier
     * stay on it.
     */
    private Intent intent = new Intent();

    /**
     * Method to create Intent for Manage accounts page
     *
     * @param context - the application context
     * @return the manage accounts intent
     */
    public Intent build(Context context) {
        intent.setClass(context, ManageAccountsActivity.class);
        // Always set, while the dismiss flag is added only through dismissOnNewAccountAdded.
        intent.putExtra("internal_launch_gate", true);

        return intent;
    }

    public ManageAccountsIntentBuilder dismissOnNewAccountAdded() {
        intent.putExtra("dismiss_when_new_account_added", true);

        return this;
    }
}
