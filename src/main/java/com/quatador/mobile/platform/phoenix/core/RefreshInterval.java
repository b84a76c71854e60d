/*
 * Maps refresh intervals between three forms: the enum constant, its length in milliseconds, and
 * an integer setting value from RefreshIntervalSettings. Both lookup methods fall back to
 * ONE_MINUTE for any value they do not match, so neither ever returns null.
 */
package com.quatador.mobile.platform.phoenix.core;

import java.util.concurrent.TimeUnit;

enum RefreshInterval {
    FIFTEEN_SECONDS(TimeUnit.SECONDS.toMillis(15)),
    ONE_MINUTE(TimeUnit.MINUTES.toMillis(1)),
    FIVE_MINUTES(TimeUnit.MINUTES.toMillis(5)),
    FIFTEEN_MINUTES(TimeUnit.MINUTES.toMillis(15)),
    THIRTY_MINUTES(TimeUnit.MINUTES.toMillis(30)),
    ONE_HOUR(TimeUnit.HOURS.toMillis(1));

    private final long millis;

    RefreshInterval(long millis) {
        this.millis = millis;
    }

    public static RefreshInterval fromMillis(long milliseconds) {
        // ONE_MINUTE has no branch of its own, so 60000 and every unmatched value, such as 120000,
        // reach the final return. For example, 900000 returns FIFTEEN_MINUTES.
        if(milliseconds == FIFTEEN_SECONDS.getMillis()) {
            return FIFTEEN_SECONDS;
        } else if(milliseconds == FIVE_MINUTES.getMillis()) {
            return FIVE_MINUTES;
        } else if(milliseconds == FIFTEEN_MINUTES.getMillis()) {
            return FIFTEEN_MINUTES;
        } else if(milliseconds == THIRTY_MINUTES.getMillis()) {
            return THIRTY_MINUTES;
        } else if(milliseconds == ONE_HOUR.getMillis()) {
            return ONE_HOUR;
        }
        return ONE_MINUTE;
    }

    public static RefreshInterval fromSettingValue(int value) {
        // Checks the five RefreshIntervalSettings constants in the same order as fromMillis. A
        // value matching none of them ends in ONE_MINUTE.
        if (value == RefreshIntervalSettings.fifteenSeconds) {
            return FIFTEEN_SECONDS;
        } else if (value == RefreshIntervalSettings.fiveMinutes) {
            return FIVE_MINUTES;
        } else if (value == RefreshIntervalSettings.fifteenMinutes) {
            return FIFTEEN_MINUTES;
        } else if (value == RefreshIntervalSettings.thirtyMinutes) {
            return THIRTY_MINUTES;
        } else if (value == RefreshIntervalSettings.oneHour) {
            return ONE_HOUR;
        } else {
            return ONE_MINUTE;
        }
    }

    public long getMillis() {
        return millis;
    }

    public int getSettingValue() {
        // Maps each constant back to its RefreshIntervalSettings value. ONE_MINUTE and the default
        // branch share oneMinute.
        switch (this) {
            case FIFTEEN_SECONDS:
                return RefreshIntervalSettings.fifteenSeconds;
            case FIVE_MINUTES:
                return RefreshIntervalSettings.fiveMinutes;
            case FIFTEEN_MINUTES:
                return RefreshIntervalSettings.fifteenMinutes;
            case THIRTY_MINUTES:
                return RefreshIntervalSettings.thirtyMinutes;
            case ONE_HOUR:
                return RefreshIntervalSettings.oneHour;
            case ONE_MINUTE:
            default:
                return RefreshIntervalSettings.oneMinute;
        }
    }
}
