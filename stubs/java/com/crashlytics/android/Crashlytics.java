/* Stand-in for the Crashlytics crash reporting SDK (not the real library); it reports nothing. */
package com.crashlytics.android;

public class Crashlytics {

    private static String sUserName;

    /**
     * Keeps the name (null allowed) in memory.
     */
    public static void setUserName(String name) {
        sUserName = name;
    }

    /**
     * Test hook: the name set last.
     */
    public static String getUserName() {
        return sUserName;
    }
}
