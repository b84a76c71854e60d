/*
 * Shows the Google Play services phone-number hint picker for an activity and reads back the
 * chosen number. The constructor builds an auto-managed GoogleApiClient with the Credentials API
 * and prepares the picker's PendingIntent. launchHint starts the picker with request code 2777.
 * The activity's result then goes to extractPhoneNumber, which accepts only that code.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

class PhoneHintRequester implements GoogleApiClient.OnConnectionFailedListener {

    private FragmentActivity activity;
    private PendingIntent hintIntent;

    PhoneHintRequester(FragmentActivity activity) {
        this.activity = activity;
        // enableAutoManage ties the client's connection to the activity's lifecycle and reports
        // failures to onConnectionFailed, which only logs them.
        GoogleApiClient apiClient = new GoogleApiClient.Builder(activity).enableAutoManage(activity, this).addApi(Auth.CREDENTIALS_API).build();
        HintRequest hintRequest = new HintRequest.Builder().setPhoneNumberIdentifierSupported(true).build();
        hintIntent = Auth.CredentialsApi.getHintPickerIntent(apiClient, hintRequest);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        logConnectionFailure(connectionResult);
    }

    void logConnectionFailure(@NonNull ConnectionResult connectionResult) {
        PhoenixUtils.Logger.logDebug("PhoneNumberProvider", "onConnectionFailed:" + connectionResult);
    }

    String extractPhoneNumber(int requestCode, Intent data) {
        // Any other request code, a null intent, or an extra that is not a Credential gives an
        // empty string rather than null.
        if (data != null && requestCode == 2777 && data.getParcelableExtra(Credential.EXTRA_KEY) != null &&
            data.getParcelableExtra(Credential.EXTRA_KEY) instanceof Credential) {
            Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
            return credential.getId();
        }
        return "";
    }

    void launchHint() throws IntentSender.SendIntentException {
        activity.startIntentSenderForResult(hintIntent.getIntentSender(), 2777, null, 0, 0, 0);
    }
}
