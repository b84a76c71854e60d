/*
 * Shows every account from authManager in a RecyclerView in account-switcher mode and handles the
 * adapter's clicks through AccountListListener. Picking an active account ends the screen at once
 * with that account's intent. Sign-ins go through signIn and come back in onActivityResult under
 * REQUEST_SIGN_IN. Managing one account or all accounts opens other screens, and onResume reloads
 * the list when the user returns.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lists the accounts of the SDK. A picked account is the result: RESULT_OK with its guid under
 * "username", as AuthHelper.createAccountIntent gives it. Adding an account, or an inactive one,
 * runs AuthActivity and passes its result on.
 */
public class AccountPickerActivity extends PhoenixBaseActivity implements AccountListListener {
    static final int REQUEST_SIGN_IN = 1;
    AuthManagerImpl authManager;
    AccountListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        authManager = (AuthManagerImpl) AuthManagerImpl.getInstance(this);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AccountListAdapter(authManager.getAllAccounts(), AccountListAdapter.AccountListMode.ACCOUNT_SWITCHER);
        adapter.setListener(this);
        list.setAdapter(adapter);
        setContentView(list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Accounts may have been added, signed out or removed on the screens opened from here.
        adapter.setAccounts(authManager.getAllAccounts());
    }

    /**
     * An inactive account's guid becomes the login hint. The specIdPassThrough extra of this
     * screen's own intent is passed on when present.
     */
    void signIn(@Nullable String loginHint) {
        LoginIntentBuilder builder = new LoginIntentBuilder();
        String specId = getIntent().getStringExtra("specIdPassThrough");
        if (specId != null) {
            builder.setSpecId(specId);
        }
        if (loginHint != null) {
            builder.setLoginHint(loginHint);
        }
        startActivityForResult(builder.buildIntent(this), REQUEST_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful sign-in ends the picker; a cancelled one leaves the list open for
        // another choice.
        if (requestCode == REQUEST_SIGN_IN && resultCode == RESULT_OK) {
            onSignedIn(data);
        }
    }

    void onSignedIn(Intent data) {
        // The sign-in screen's result intent becomes this screen's result unchanged.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onActiveAccountSelected(PhoenixAccount account) {
        setResult(RESULT_OK, AuthHelper.createAccountIntent(account));
        finish();
    }

    @Override
    public void onInactiveAccountSelected(String guid) {
        signIn(guid);
    }

    @Override
    public void onManageAccountClicked(PhoenixAccount account) {
        startActivity(new AccountInfoIntentBuilder(account.getGuid()).build(this));
    }

    @Override
    public void onAddAccountClicked() {
        signIn(null);
    }

    @Override
    public void onManageAccountsClicked() {
        startActivity(new ManageAccountsIntentBuilder().build(this));
    }

    @Override
    public void onHeaderActionClicked() {
    }

    @Override
    public void onAccountSwitched(PhoenixAccount account) {
        // A switch is handled the same way as picking that active account.
        onActiveAccountSelected(account);
    }

    /**
     * Nothing is done here; onResume reloads the list anyway.
     */
    @Override
    public void onAccountListUpdated() {
    }
}
