/*
 * Builds an Intent for the QR internal link activity, resolving the class by name at run time and
 * reporting its absence as a QR_CORE_MODULE_MISSING configuration exception.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

public class QrInternalLinkIntentBuilder extends ActivityIntentBase {
    Intent intent = new Intent();


    @NonNull
    public Intent build(@NonNull Context context) {
        try {
            return setTargetClass(context, intent, "com.quatador.mobile.platform.phoenix.core.QRInternalLinkActivity");
        }
        catch(ClassNotFoundException e){
            throw new PhoenixConfigException(PhoenixConfigException.ConfigErrorType.QR_CORE_MODULE_MISSING, PhoenixConfigException.ReadMeSection.QR_MODULE_SECTION);
        }
    }
}
