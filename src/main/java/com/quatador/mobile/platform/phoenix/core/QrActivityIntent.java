/*
 * Builds an intent whose target is named by a string and resolved at run time. When that class
 * can't be found, the build fails with a QR-module configuration error.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

class QrActivityIntent extends ActivityIntentBase {
    @NonNull
    Intent build(@NonNull Context context) {
        try {
            // Resolved by name like QrInternalLinkIntentBuilder: the scanner lives in the QR module.
            return setTargetClass(context, new Intent(), "com.quatador.mobile.platform.phoenix.core.QrScannerActivity");
        }
        catch(ClassNotFoundException e){
            // build declares no throws, so PhoenixConfigException must be unchecked, and it
            // reaches the caller of build.
            throw new PhoenixConfigException(PhoenixConfigException.ConfigErrorType.QR_CORE_MODULE_MISSING, PhoenixConfigException.ReadMeSection.QR_MODULE_SECTION);
        }
    }
}
