package com.quatador.mobile.platform.phoenix.core;

/**
 * Stored setting values of the app lock intervals, in the order of RefreshInterval.
 */
class RefreshIntervalSettings {
    static final int fifteenSeconds = 0;
    static final int oneMinute = 1;
    static final int fiveMinutes = 2;
    static final int fifteenMinutes = 3;
    static final int thirtyMinutes = 4;
    static final int oneHour = 5;
}
