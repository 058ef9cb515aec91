/* Stand-in for the iquii Android utilities' ApplicationUtils (not the real library). */
package com.iquii.android.utils.app;

import android.content.Context;

/**
 * Holds the application context. The app's Application class sets it before anything uses it.
 */
public class ApplicationUtils {

    public static Context CURRENT;
}
