package com.quatador.mobile.platform.phoenix.core;

import U9.d_2;

import android.content.Context;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * Passes each message to the delegate only if the dedup store has not seen it.
 */
class DedupingCometListener implements d_2 {
    private PushMessageDeduplicator dedupStore;
    private d_2 delegate;


    DedupingCometListener(@NonNull d_2 delegate, @NonNull Context context) {
        this.delegate = delegate;
        this.dedupStore = PushMessageDeduplicator.getInstance(context);
    }

    @Override
    public void a(String userId, M9.d_2 messageType, @NonNull JSONObject message) {
        // Null messages are dropped.
        if (message != null && !dedupStore.isDuplicate(message)) {
            // Recorded before delegating, so a message whose handling fails still counts as seen.
            dedupStore.addMessage(message);
            delegate.a(userId, messageType, message);
        }
    }
}
