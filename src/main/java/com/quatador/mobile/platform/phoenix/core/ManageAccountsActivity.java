package com.quatador.mobile.platform.phoenix.core;

import android.content.Intent;

/**
 * The account list of AccountPickerActivity, kept open: switching accounts stays here, and an
 * account is signed out or removed on its AccountInfoActivity. A new account closes it only when
 * ManageAccountsIntentBuilder.dismissOnNewAccountAdded was set.
 */
public class ManageAccountsActivity extends AccountPickerActivity {

    @Override
    void onSignedIn(Intent data) {
        if (getIntent().getBooleanExtra("dismiss_when_new_account_added", false)) {
            super.onSignedIn(data);
        }
    }

    @Override
    public void onManageAccountsClicked() {
    }

    @Override
    public void onAccountSwitched(PhoenixAccount account) {
    }
}
