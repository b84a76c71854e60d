/*
 * Parses an auth push payload into a read-only holder that AuthNotificationHandler consumes. parse
 * reads the full field set. parseWithSubtitle reads the alert subtitle and a subset, leaving path,
 * yes path, display type and ack id null and silent false. Both keep the raw text for toString and
 * finish with parseExpiry.
 */
package com.quatador.mobile.platform.phoenix.core;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The notification info. object encapsulates info related to the notification the client has
 * received from the auth server. Since the notification can be raw json data, we parse that json
 * data and extract out the pieces explicitly defined in this class.
 */
class AuthNotificationInfo {

    private String alert;
    private String alertSubtitle;
    private String alias;
    private String path;
    private String yesV3Path;
    private String noV3Path;
    private String statusPath;
    private String guid;
    private String requestId;
    private String displayType;
    private Date expiryTime;
    private String ackId;
    private boolean silent;
    /**
     * The raw json this instance was parsed from by parse or parseWithSubtitle; toString
     * returns it.
     */
    private String rawJson;

    /**
     * alert comes from the top level and every other field from the nested auth_info object. A
     * missing auth_info or required key throws JSONException, while silent, displayType,
     * request_id and ack default to false or an empty string.
     */
    public static AuthNotificationInfo parse(String rawJsonStr) throws JSONException {
        AuthNotificationInfo info = new AuthNotificationInfo();
        info.rawJson = rawJsonStr;
        JSONObject rawObject = new JSONObject(rawJsonStr);
        JSONObject authInfo = rawObject.getJSONObject("auth_info");
        info.path = authInfo.getString("path");
        info.alert = rawObject.getString("alert");
        info.yesV3Path = authInfo.getString("yesv3");
        info.noV3Path = authInfo.getString("nov3");
        info.alias = authInfo.getString("alias");
        info.guid = authInfo.getString("guid");
        info.statusPath = authInfo.getString("statusPath");
        info.silent = authInfo.optBoolean("silent");
        info.displayType = authInfo.optString("displayType");
        info.requestId = authInfo.optString("request_id");
        info.ackId = authInfo.optString("ack");
        parseExpiry(authInfo, info);
        return info;
    }

    public static AuthNotificationInfo parseWithSubtitle(String rawJsonStr) throws JSONException {
        AuthNotificationInfo info = new AuthNotificationInfo();
        info.rawJson = rawJsonStr;
        JSONObject rawObject = new JSONObject(rawJsonStr);
        JSONObject authInfo = rawObject.getJSONObject("auth_info");
        info.alert = rawObject.getString("alert");
        info.alertSubtitle = rawObject.getString("alert_subtitle");
        info.noV3Path = authInfo.getString("nov3");
        info.alias = authInfo.getString("alias");
        info.guid = authInfo.getString("guid");
        info.statusPath = authInfo.getString("statusPath");
        parseExpiry(authInfo, info);
        return info;
    }

    /**
     * Reads expiry_time in UTC as year-month-day, a literal T, hours:minutes:seconds and a literal
     * Z. Text that fails to parse is logged and leaves expiryTime null, but a missing expiry_time
     * key still throws JSONException to the caller.
     */
    static AuthNotificationInfo parseExpiry(JSONObject authInfo, AuthNotificationInfo info) throws JSONException {
        try {
            // Locale.US keeps the parsing of the date fields independent of the device locale.
            DateFormat readFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            readFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            info.expiryTime = readFormat.parse(authInfo.getString("expiry_time"));
        } catch (ParseException e) {
            PhoenixUtils.Logger.logDebug("AuthNotificationInfo", "Parse time error " + e.getLocalizedMessage());
        }
        return info;
    }

    public String getAckId() {
        return ackId;
    }

    public String getAlert() {
        return alert;
    }

    public String getAlertSubtitle() {
        return alertSubtitle;
    }

    public String getPath() {
        return path;
    }

    public String getDisplayType() {
        return displayType;
    }

    public Date getExpiryTime() {
        return expiryTime;
    }

    public String getGuid() {
        return guid;
    }

    public String getNoV3Path() {
        return noV3Path;
    }

    public String getStatusPath() {
        return statusPath;
    }

    public String getYesV3Path() {
        return yesV3Path;
    }

    public boolean isSilent() {
        return silent;
    }

    @Override
    public String toString() {
        return rawJson;
    }
}
