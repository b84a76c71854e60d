/*
 * Renders the context's current display metrics as text through DisplayMetrics.toString().
 */
package diagnostics;

import android.content.Context;

public final class DisplayCollector {
    private DisplayCollector() {
    }

    public static String collectDisplay(Context context) {
        return context.getResources().getDisplayMetrics().toString();
    }
}
