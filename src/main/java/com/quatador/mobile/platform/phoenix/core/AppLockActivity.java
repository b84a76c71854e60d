package com.quatador.mobile.platform.phoenix.core;

import android.app.Activity;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;

/**
 * The lock screen that AppLockManager starts: the user confirms with biometrics or the device
 * credential; on success the lock time starts again, otherwise the app's task closes.
 */
public class AppLockActivity extends PhoenixBaseActivity {
    private static final int REQUEST_DEVICE_CREDENTIAL = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A rotation keeps the pending prompt (and its callback) alive; only a restored process asks again.
        if (savedInstanceState != null
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || getLastNonConfigurationInstance() != null)) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AppLockManager.getInstance().authenticateWithBiometric(this, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    unlock();
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    finishAffinity();
                }
            });
        } else {
            AppLockManager.getInstance().showDeviceCredentialPrompt(this, REQUEST_DEVICE_CREDENTIAL);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            unlock();
        } else {
            finishAffinity();
        }
    }

    private void unlock() {
        AppLockManager.getInstance().updateLastActiveTime(this);
        finish();
    }
}
