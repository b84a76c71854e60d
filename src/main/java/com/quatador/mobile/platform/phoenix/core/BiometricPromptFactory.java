package com.quatador.mobile.platform.phoenix.core;

import android.app.Activity;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;

import androidx.annotation.RequiresApi;

class BiometricPromptFactory {
    @RequiresApi(api = Build.VERSION_CODES.P)
    static BiometricPrompt.Builder createBuilder(Activity activity) {
        return new BiometricPrompt.Builder(activity);
    }
}
