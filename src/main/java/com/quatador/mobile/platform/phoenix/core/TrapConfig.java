/*
 * Parses a trap check response into a list of traps and the time of the next check, and keeps the
 * raw JSON so toString can return it. The response object and the traps array are required; a
 * failure in any trap aborts the whole parse.
 */
package com.quatador.mobile.platform.phoenix.core;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TrapConfig {

    private JSONObject json;
    private List<Trap> traps;
    private Date nextCheckTime;

    //  Default check interval 24 hours
    private static final long defaultCheckIntervalMillis = TimeUnit.HOURS.toMillis(24);

    //  Minimum check interval is 1 hour.
    static final long minCheckIntervalMillis = TimeUnit.HOURS.toMillis(1);

    /**
     * getJSONObject and getJSONArray throw when response or traps is missing, and any malformed
     * trap entry throws the same way.
     */
    private TrapConfig(JSONObject json) throws JSONException {
        this.json = json;
        JSONObject response = json.getJSONObject("response");
        //  List of traps to check
        JSONArray trapsJson = response.getJSONArray("traps");
        int size = trapsJson.length();
        traps = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            JSONObject trapJson = trapsJson.getJSONObject(i);
            traps.add(new Trap(trapJson));
        }

        //  Next time to check
        long nextCheckTimestamp;
        try {
            //  nextCheckTimestamp maybe 0, which is meaningless, so use defaultCheckIntervalMillis
            nextCheckTimestamp = response.getInt("nextCheckTimestamp");
        } catch (JSONException ex) {
            nextCheckTimestamp = 0;
        }
        // The timestamp is read as seconds; for example, 120 becomes Date(120,000 ms). A missing
        // or zero value means the next check is 24 hours from now.
        nextCheckTime = (nextCheckTimestamp == 0) ? new Date(System.currentTimeMillis() + defaultCheckIntervalMillis) : new Date(nextCheckTimestamp * 1000);
    }

    static TrapConfig parse(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        return new TrapConfig(jsonObject);
    }

    Date getNextCheckTime() {
        return nextCheckTime;
    }

    List<Trap> getTraps() {
        return traps;
    }

    @Override
    public String toString()
    {
        return json.toString();
    }

    static class Trap {
        private String type;

        //  Handler
        private String handlerUrl;

        //  Toast
        private String title;
        private String subtitle;
        private String actionText;
        private String skipText;
        private String imageLink;

        /**
         * type, handler and handlerUrl are required. Without toastInfo, the toast fields stay
         * null.
         */
        Trap(JSONObject json) throws JSONException {
            type = json.getString("type");
            JSONObject handler = json.getJSONObject("handler");
            handlerUrl = handler.getString("handlerUrl");
            JSONObject toastInfo = handler.optJSONObject("toastInfo");
            if (toastInfo != null) {
                title = toastInfo.optString("title");
                subtitle = toastInfo.optString("subtitle");
                actionText = toastInfo.optString("actionText");
                skipText = toastInfo.optString("skipText");
                // A JSON null comes back from optString as the text "null", so this leaves
                // imageLink null in that case.
                if (!toastInfo.optString("imageLink").equals("null")) {
                    imageLink = toastInfo.optString("imageLink");
                }
            }
        }

        String getHandlerUrl() {
            return handlerUrl;
        }

        String getActionText() {
            return actionText;
        }

        String getImageLink() {
            return imageLink;
        }

        String getSkipText() {
            return skipText;
        }

        String getSubtitle() {
            return subtitle;
        }

        String getTitle() {
            return title;
        }

        String getType() {
            return type;
        }
    }
}
