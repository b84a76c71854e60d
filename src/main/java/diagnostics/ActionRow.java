package diagnostics;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

/** "name=value" lines of the device settings tables. */
public final class ActionRow {
    private ActionRow() {
    }

    public static String getSystemSettings(Context context, String[] names) {
        return readSettings(context.getContentResolver(), Settings.System.CONTENT_URI, names);
    }

    public static String getSecureSettings(Context context, String[] names) {
        return readSettings(context.getContentResolver(), Settings.Secure.CONTENT_URI, names);
    }

    public static String getGlobalSettings(Context context, String[] names) {
        return readSettings(context.getContentResolver(), Settings.Global.CONTENT_URI, names);
    }

    /** Null names read the whole table. */
    private static String readSettings(ContentResolver resolver, Uri table, String[] names) {
        StringBuilder settings = new StringBuilder();
        if (names != null) {
            for (String name : names) {
                settings.append(name).append('=').append(readSetting(resolver, table, name)).append('\n');
            }
            return settings.toString();
        }
        try (Cursor cursor = resolver.query(table, new String[] { "name", "value" }, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                settings.append(cursor.getString(0)).append('=').append(cursor.getString(1)).append('\n');
            }
        }
        return settings.toString();
    }

    private static String readSetting(ContentResolver resolver, Uri table, String name) {
        if (table.equals(Settings.Secure.CONTENT_URI)) {
            return Settings.Secure.getString(resolver, name);
        }
        if (table.equals(Settings.Global.CONTENT_URI)) {
            return Settings.Global.getString(resolver, name);
        }
        return Settings.System.getString(resolver, name);
    }
}
