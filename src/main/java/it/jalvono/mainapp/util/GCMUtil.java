/*
 * Push-message helper around GCMRegistrar. inizialize stores the sender id, which register later
 * passes when it asks for a registration. If an id already exists, register re-announces it
 * through a local broadcast. generateNotification turns a push intent's extras into a notification
 * whose tap reopens MainActivity with the same data.
 */
package it.jalvono.mainapp.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import it.jalvono.mainapp.R;
import it.jalvono.mainapp.activity.MainActivity;

import java.util.HashMap;

public class GCMUtil {

    /**
     * Package.toString adds a "package " prefix, giving "package
     * it.jalvono.mainapp.util.DEVICE_REGISTERED", so receivers must filter on this constant rather
     * than rebuild the string.
     */
    public static final String DEVICE_REGISTERED = GCMUtil.class.getPackage() + ".DEVICE_REGISTERED";
    public static final String EXTRA_DEVICE_REGISTERED_ID = "extra_device_registered_id";

    public static final String EXTRA_DATA = "EXTRA_DATA";
    /**
     * Uses the class name, giving "it.jalvono.mainapp.util.GCMUtil.ACTION_RECEIVED_PUSH".
     */
    public static final String ACTION_RECEIVED_PUSH = GCMUtil.class.getName() + ".ACTION_RECEIVED_PUSH";

    /**
     * Stays null until inizialize and is passed to register as is.
     */
    private static String GCM_SENDER_ID = null;

    public static String getGCMSenderId() {
        return GCM_SENDER_ID;
    }

    public static void inizialize(String gcmSenderId) {
        GCM_SENDER_ID = gcmSenderId;
    }

    /**
     * checkDevice and checkManifest throw on an unsupported device or manifest. Every exception is
     * swallowed, so register then does nothing.
     */
    public static void register(Context context) {
        try {
            GCMRegistrar.checkDevice(context);
            GCMRegistrar.checkManifest(context);

            final String regId = GCMRegistrar.getRegistrationId(context);

            // An empty id means no registration yet. GCMRegistrar.register works asynchronously,
            // so no id is available from this call.
            if (regId.equals("")) {
                GCMRegistrar.register(context, GCM_SENDER_ID);
            } else {
                // For an existing id, the server flag is reset and the id is broadcast just as a
                // fresh registration would be.
                GCMRegistrar.setRegisteredOnServer(context, false);
                onDeviceRegistered(context, regId);
            }
        } catch (Exception e) {
        }
    }

    public static void onDestroy(Context context) {
        GCMRegistrar.onDestroy(context);
    }

    public static void onDeviceRegistered(Context context, String regId) {
        Intent intent = new Intent(DEVICE_REGISTERED);
        intent.putExtra(EXTRA_DEVICE_REGISTERED_ID, regId);
        // LocalBroadcastManager delivers only to receivers inside this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void generateNotification(Context context, Intent intent) {
        // A push without extras shows nothing.
        if (intent.getExtras() != null) {
            HashMap<String, String> data = new HashMap<String, String>();
            for (String key : intent.getExtras().keySet()) {
                Log.d("GCM", "Message key: " + key + " value: " + intent.getExtras().getString(key));
                // The "data." prefix is stripped, so "data.title" is stored as "title". Non-string
                // extras map to null, and a stripped key that clashes with a plain one keeps
                // whichever keySet returns last.
                data.put(key.startsWith("data.") ? key.substring("data.".length()) : key, intent.getExtras().getString(key));
            }

            String title = data.get("title");
            String message = data.get("message");

            Bitmap picture = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

            // intent
            Intent launcherIntent = new Intent(context, MainActivity.class);
            launcherIntent.setAction(GCMUtil.ACTION_RECEIVED_PUSH)
                    .putExtra(GCMUtil.EXTRA_DATA, data)
                    .setFlags(
                            Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                    Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                    );
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new push
            // replaces the extras a tap delivers.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launcherIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // notification
            Notification notification = new NotificationCompat.Builder(context)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(picture)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(message)
                                    .setBigContentTitle(title)
                                    .setSummaryText(message)
                    )
                    .build();

            // Only presence counts, so any value, even "false", turns on sound or vibration.
            // Notification id 0 makes each push replace the previous one.
            if (data.get("sound") != null) notification.defaults |= Notification.DEFAULT_SOUND;
            if (data.get("vibrate") != null) notification.defaults |= Notification.DEFAULT_VIBRATE;

            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, notification);
        }
    }

}
