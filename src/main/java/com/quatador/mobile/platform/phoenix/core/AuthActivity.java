package com.quatador.mobile.platform.phoenix.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Runs one sign-in: opens the authorization page of AuthSession in AuthWebViewActivity, takes the
 * redirect (from that page, or from the redirect receiver through onNewIntent) and has AuthHelper
 * exchange the code. The result code and intent of AuthHelper are the activity's result.
 */
public class AuthActivity extends PhoenixBaseActivity {
    private static final int REQUEST_WEB_SIGN_IN = 1;
    AuthHelper authHelper;

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            try {
                authHelper = new AuthHelper(savedInstanceState);
            } catch (JSONException e) {
                finish();
                return;
            }
        } else {
            Map<String, String> params = (Map<String, String>) getIntent().getSerializableExtra("com.quatador.mobile.platform.phoenix.core_CustomQueryParams");
            authHelper = new AuthHelper(this, params != null ? params : new HashMap<>());
            Intent web = new Intent(this, AuthWebViewActivity.class);
            web.putExtra(AuthWebViewActivity.EXTRA_URL, authHelper.authRequest.toUri().toString());
            startActivityForResult(web, REQUEST_WEB_SIGN_IN);
        }
        authHelper.initAppAuth(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        authHelper.saveAuthRequestState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getData() != null) {
            handleResponse(intent.getData());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            handleResponse(data.getData());
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    private void handleResponse(Uri uri) {
        authHelper.handleAuthResponse(this, uri, (resultCode, intent, error) -> {
            setResult(resultCode, intent);
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        if (authHelper != null) {
            authHelper.dispose();
        }
        super.onDestroy();
    }
}
