/*
 * Constants: the two version strings OAuthMiddleware sends as x-rs-version and x-app-version
 * headers, plus identifiers for analytics, push messaging, conversion tracking and ad placements.
 */
package it.jalvono.mainapp.util;

public class Config {

    public static final String X_RS_VERSION = "2014-07-21";
    public static final String X_APP_VERSION = "AN1.1";

    public static final String GA = "YOUR_GA_TRACKING_ID";
    public static final String GA_TEST = "YOUR_GA_TEST_TRACKING_ID";

    public static final String GCM = "YOUR_GCM_SENDER_ID";

    public static final String MAT_ADV_ID = "YOUR_MAT_ADVERTISER_ID";
    public static final String MAT_CONVERSION_KEY = "YOUR_MAT_CONVERSION_KEY";

    public static final String APPNEXUS_ADV_BIG_ID = "YOUR_APPNEXUS_BIG_PLACEMENT_ID";
    public static final String APPNEXUS_ADV_SMALL_ID = "YOUR_APPNEXUS_SMALL_PLACEMENT_ID";
}
