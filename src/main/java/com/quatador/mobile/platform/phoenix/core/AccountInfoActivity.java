/*
 * Builds its layout in code: a vertical column with the account's display name above two buttons.
 * Each button's action takes a callback that finishes the activity.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One account, named by the extra of AccountInfoIntentBuilder: its name, and buttons that sign it
 * out or remove it through AccountSession. The screen closes when either is done.
 */
public class AccountInfoActivity extends PhoenixBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccountSession account = (AccountSession) AuthManagerImpl.getInstance(this)
                .getAccountById(getIntent().getStringExtra("com.quatador.mobile.platform.phoenix.core_account_user_name"));
        // An unknown or missing id leaves nothing to show, so the screen closes at once.
        if (account == null) {
            finish();
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(this);
        // The guid is shown when the account has no nickname.
        name.setText(TextUtils.isEmpty(account.getNickname()) ? account.getGuid() : account.getNickname());
        root.addView(name);
        Button signOut = new Button(this);
        signOut.setText(R.string.phoenix_account_info_sign_out);
        // The callback finishes the screen through runOnUiThread, whatever thread the account call
        // completes on.
        signOut.setOnClickListener(v -> account.revokeAccess(this, () -> runOnUiThread(this::finish), false));
        root.addView(signOut);
        Button remove = new Button(this);
        remove.setText(R.string.phoenix_account_info_remove);
        remove.setOnClickListener(v -> account.removeAccount(this, () -> runOnUiThread(this::finish)));
        root.addView(remove);
        setContentView(root);
    }
}
