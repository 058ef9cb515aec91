/* Stand-in for the iquii Android utilities' VersionUtils (not the real library). */
package com.iquii.android.utils.version;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.iquii.android.utils.app.ApplicationUtils;

/**
 * Build facts of the running app, read through ApplicationUtils.CURRENT.
 */
public class VersionUtils {

    /**
     * Whether the app is debuggable; false when the class loads before CURRENT is set.
     */
    public static boolean DEBUG = ApplicationUtils.CURRENT != null
            && (ApplicationUtils.CURRENT.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

    /**
     * The app's version name, or null if the package manager does not know the app.
     */
    public static String name() {
        Context context = ApplicationUtils.CURRENT;
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
