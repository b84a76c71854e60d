package util;

public final class Utils {
    private Utils() {
    }

    /** Returns at most maxLength chars of value; null stays null. */
    public static String truncate(String value, int maxLength) {
        return value == null || value.length() <= maxLength ? value : value.substring(0, maxLength);
    }
}
