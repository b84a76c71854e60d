/*
 * Reads the application's own manifest meta-data, turning each lookup failure into null so callers
 * need only a null check.
 */
package logging;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class BuildIdentifiers {
    private BuildIdentifiers() {
    }

    /** The "proguard_mapping_id" meta-data of the application, or null when there is none. */
    public static String getProguardMappingId(Application application) {
        try {
            ApplicationInfo info = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data entries, hence the check
            // before getString.
            return info.metaData != null ? info.metaData.getString("proguard_mapping_id") : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
