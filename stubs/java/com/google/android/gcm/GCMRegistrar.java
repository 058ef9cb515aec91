/* Stand-in for the GCM client helper library's GCMRegistrar (not the real library). */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.util.UUID;

/**
 * Registration without a GCM server: register makes an id itself and delivers it to the app's
 * receiver as GCM would. The id is kept in the app's own preferences.
 */
public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";

    private static final String PREFS = "com.google.android.gcm";
    private static final String PREF_REG_ID = "regId";
    private static final String PREF_ON_SERVER = "onServer";

    /**
     * Every device counts as supported.
     */
    public static void checkDevice(Context context) {
    }

    /**
     * Throws IllegalStateException unless the manifest declares the C2D_MESSAGE permission and a
     * GCMBroadcastReceiver.
     */
    public static void checkManifest(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            pm.getPermissionInfo(packageName + ".permission.C2D_MESSAGE", 0);
            ActivityInfo[] receivers = pm.getPackageInfo(packageName, PackageManager.GET_RECEIVERS).receivers;
            if (receivers != null) {
                for (ActivityInfo receiver : receivers) {
                    if (GCMBroadcastReceiver.class.getName().equals(receiver.name)) {
                        return;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Manifest lacks " + e.getMessage());
        }
        throw new IllegalStateException("No receiver for " + GCMBroadcastReceiver.class.getName());
    }

    /**
     * The stored registration id, or "" when there is none.
     */
    public static String getRegistrationId(Context context) {
        // The id is returned even after an app update, whereas the real registrar returns "" once
        // the app version differs from the one stored with the id.
        return prefs(context).getString(PREF_REG_ID, "");
    }

    /**
     * Stores the id. GCMBaseIntentService calls this when a registration arrives.
     */
    public static void setRegistrationId(Context context, String registrationId) {
        prefs(context).edit().putString(PREF_REG_ID, registrationId).apply();
    }

    /**
     * Broadcasts a new registration id to the app, as the GCM service would.
     */
    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        // The sender ids are ignored; the real registrar passes them to the Google service, which
        // then issues the id.
        intent.putExtra(EXTRA_REGISTRATION_ID, "APA91-" + UUID.randomUUID());
        context.sendBroadcast(intent);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(PREF_ON_SERVER, flag).apply();
    }

    /**
     * Nothing to release here.
     */
    public static void onDestroy(Context context) {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
