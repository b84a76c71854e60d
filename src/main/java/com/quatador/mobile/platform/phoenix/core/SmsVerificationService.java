package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;

import com.google.android.gms.auth.api.phone.SmsRetriever;

/**
 * SMS verification for an account whose phone number is verified: starts the Play services SMS
 * retriever. What the SDK sends to its server for the retrieved message is not known here.
 */
class SmsVerificationService {

    static void startVerification(Context context, String guid, String accountType) {
        PhoenixUtils.Logger.logDebug("SmsVerificationService", "start for " + guid + " (" + accountType + ")");
        SmsRetriever.getClient(context).startSmsRetriever();
    }
}
