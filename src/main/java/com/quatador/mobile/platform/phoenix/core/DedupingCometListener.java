/*
 * Wraps a Comet message listener so that any message the shared PushMessageDeduplicator reports as
 * a duplicate is dropped. Each new message is recorded and then passed on.
 */
package com.quatador.mobile.platform.phoenix.core;

import com.quatador.mobile.shadowfax.comet.IRegistrationMessageListener;
import com.quatador.mobile.shadowfax.comet.MessageType;

import android.content.Context;

import androidx.annotation.NonNull;

import org.json.JSONObject;

class DedupingCometListener implements IRegistrationMessageListener {
    private PushMessageDeduplicator dedupStore;
    private IRegistrationMessageListener delegate;


    DedupingCometListener(@NonNull IRegistrationMessageListener delegate, @NonNull Context context) {
        this.delegate = delegate;
        this.dedupStore = PushMessageDeduplicator.getInstance(context);
    }

    @Override
    public void onMessage(String userId, MessageType messageType, @NonNull JSONObject message) {
        if (message != null && !dedupStore.isDuplicate(message)) {
            // Recording before delegating means the message counts as seen even when the delegate
            // throws or ignores it.
            dedupStore.record(message);
            delegate.onMessage(userId, messageType, message);
        }
    }
}
