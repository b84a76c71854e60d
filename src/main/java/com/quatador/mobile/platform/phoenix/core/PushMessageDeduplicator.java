package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remembers up to 25 recent message ids and 25 notification ids, each list persisted as a JSON
 * array, to spot repeated pushes.
 */
class PushMessageDeduplicator {

    private static final String TAG = "com.quatador.mobile.platform.phoenix.core.r3";

    @VisibleForTesting
    static volatile PushMessageDeduplicator instance;

    private SharedPreferences prefs;
    private Set<String>[] idSets;

    private PushMessageDeduplicator(@NonNull Context context) {
        prefs = context.getSharedPreferences("phoenixsdk_push_message_dedup", 0);
        // Index 0 holds message ids and index 1 notification ids, matching the types read in
        // load().
        idSets = new Set[2];

        // Fills both slots, so getIdSet never returns null after construction.
        load();

    }

    private void addId(int type, String id) {
        Set<String> list = getIdSet(type);

        // Don't re-add an existing id.
        if (list.contains(id)) {
            return;
        }

        // Remove old id if needed
        if (list.size() == 25) {
            Iterator<String> oldestId = list.iterator();

            if (oldestId.hasNext()) {
                oldestId.next();
                oldestId.remove();
            }
        }

        // Add the new id and save the list.
        list.add(id);

        JSONArray idArray = toJsonArray(list);
        // The whole set is rewritten on each new id. apply() writes asynchronously.
        prefs.edit().putString(storageKey(type), idArray.toString()).apply();
    }

    private Set<String> getIdSet(int type) {
        return idSets[type];
    }

    /**
     * Synchronized so concurrent first calls build one instance. Later calls ignore their context.
     */
    static synchronized PushMessageDeduplicator getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new PushMessageDeduplicator(context);
        }
        return instance;
    }

    private String storageKey(int type) {
        return "accountsdk_push_message_unique_id_list_" + type;
    }

    private boolean containsId(int type, @NonNull String id) {
        // optString returns "" for a missing key, so an empty id must never count as seen.
        if (id.isEmpty()) {
            return false;
        }

        return getIdSet(type).contains(id);
    }

    /**
     * Creates a set holding the elements of the given {@code jsonArray} in order
     * @param jsonArray a JSON array
     * @return a set of strings
     */
    private static LinkedHashSet<String> toSet(@NonNull JSONArray jsonArray) {
        LinkedHashSet<String> set = new LinkedHashSet<>(25);
        for (int i=0; i < jsonArray.length(); i++) {
            // Repeated entries collapse, and non-string items are stored as their string form.
            String value = jsonArray.optString(i);
            set.add(value);
        }
        return set;
    }

    private void load() {
        // 0: message ids, 1: notification ids
        int[] types = { 0, 1 };

        for (int type : types) {
            if (!prefs.contains(storageKey(type))) {
                idSets[type] = new LinkedHashSet<>(25);
                continue;
            }
            try {
                String value = prefs.getString(storageKey(type), "[]");
                JSONArray array = new JSONArray(value);
                idSets[type] = toSet(array);
            } catch (JSONException | ClassCastException e) {
                PhoenixUtils.Logger.logDebug(TAG, Log.getStackTraceString(e));
                idSets[type] = new LinkedHashSet<>(25);
            }
        }
    }

    private static JSONArray toJsonArray(@NonNull Set<String> set) {
        JSONArray array = new JSONArray();

        for (String s : set) {
            array.put(s);
        }

        return array;
    }

    /**
     * Record a payload for duplicate detection.
     * @param object a JSON object representing the payload to record.
     */
    void record(@NonNull JSONObject object) {
        JSONObject meta = object.optJSONObject("meta");

        if (meta == null) {
            return;
        }

        // message_id takes precedence. notification_id is recorded only when message_id is missing
        // or empty.
        String messageID = meta.optString("message_id");

        if (!messageID.isEmpty()) {
            addId(0, messageID);
        } else {
            String notificationID = meta.optString("notification_id");
            if (!notificationID.isEmpty()) {
                addId(1, notificationID);
            }
        }
    }

    /**
     * Check if a payload is a duplicate
     * @param object a JSON object representing the payload to check
     * @return true if the payload has been seen before
     */
    boolean isDuplicate(@NonNull JSONObject object) {
        // The @NonNull annotation is not enforced at runtime, so null is still handled.
        if (object == null) {
            return false;
        }

        JSONObject meta = object.optJSONObject("meta");

        if (meta == null) {
            return false;
        }

        String messageID = meta.optString("message_id");
        String notificationID = meta.optString("notification_id");

        // Each id is checked only against its own set. A match on either means duplicate.
        return containsId(0, messageID) ||
                containsId(1, notificationID);
    }
}
