package diagnostics;

import java.io.File;
import java.util.regex.Pattern;

public final class ReportFiles {
    private ReportFiles() {
    }

    /** Names in the directory that the pattern matches; empty when the directory can't be listed. */
    public static String[] listMatching(File directory, Pattern pattern) {
        String[] names = directory.list((dir, name) -> pattern.matcher(name).matches());
        return names != null ? names : new String[0];
    }

    public static String[] listWithSuffix(File directory, String suffix) {
        String[] names = directory.list((dir, name) -> name.endsWith(suffix));
        return names != null ? names : new String[0];
    }

    /** Splits "a.ycmreport.ycmb" into "a.ycmreport" and ".ycmb"; a name without a dot keeps "". */
    public static String[] splitName(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? new String[] { name, "" } : new String[] { name.substring(0, dot), name.substring(dot) };
    }
}
