package com.quatador.mobile.platform.phoenix.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the yes/no actions of the account key notification from Android 8 on and hands them to
 * AccountKeyAuthService.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AccountKeyAuthService.enqueue(context, intent.setClass(context, AccountKeyAuthService.class));
    }
}
