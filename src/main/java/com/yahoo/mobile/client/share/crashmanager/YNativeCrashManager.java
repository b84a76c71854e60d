package com.yahoo.mobile.client.share.crashmanager;

class YNativeCrashManager {
    static String cpuArch() {
        return System.getProperty("os.arch");
    }
}
