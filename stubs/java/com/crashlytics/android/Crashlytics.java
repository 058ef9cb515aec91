/* Stand-in for the Crashlytics crash reporting SDK (not the real library); it reports nothing. */
package com.crashlytics.android;

public class Crashlytics {

    /**
     * Accepts any name, null included; nothing is reported.
     */
    public static void setUserName(String name) {
    }
}
