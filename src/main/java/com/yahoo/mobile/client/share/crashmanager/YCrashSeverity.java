package com.yahoo.mobile.client.share.crashmanager;

/** Report severity; the level is part of the report file name, and higher levels are sent first. */
public enum YCrashSeverity {
    INFO(1, "info"),
    FATAL(2, "fatal");

    private final int level;
    private final String levelName;

    YCrashSeverity(int level, String levelName) {
        this.level = level;
        this.levelName = levelName;
    }

    public int level() {
        return level;
    }

    public String levelName() {
        return levelName;
    }

    public boolean isFatal() {
        return this == FATAL;
    }

    public static YCrashSeverity fromLevel(int level) {
        for (YCrashSeverity severity : values()) {
            if (severity.level == level) {
                return severity;
            }
        }
        throw new IllegalArgumentException("Unknown severity level: " + level);
    }
}
