package diagnostics;

import android.content.Context;
import android.content.res.Configuration;

public final class ConfigurationCollector {
    private ConfigurationCollector() {
    }

    /** The current resource configuration; without includeAll the locale is left out. */
    public static String collectConfiguration(Context context, boolean includeAll) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        if (!includeAll) {
            configuration.setLocale(null);
        }
        return configuration.toString();
    }
}
