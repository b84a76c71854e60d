package diagnostics;

import android.content.Context;
import android.content.pm.FeatureInfo;

public final class FeatureCollector {
    private FeatureCollector() {
    }

    /** One system feature name per line; OpenGL ES entries have no name and are skipped. */
    public static String getSystemFeatures(Context context) {
        StringBuilder features = new StringBuilder();
        for (FeatureInfo feature : context.getPackageManager().getSystemAvailableFeatures()) {
            if (feature.name != null) {
                features.append(feature.name).append('\n');
            }
        }
        return features.toString();
    }
}
