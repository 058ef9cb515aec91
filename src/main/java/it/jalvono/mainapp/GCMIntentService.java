package it.jalvono.mainapp;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import it.jalvono.mainapp.util.GCMUtil;

/**
 * Receives the push callbacks and hands registrations and messages to GCMUtil.
 */
public class GCMIntentService extends GCMBaseIntentService {
    private static final String TAG = "GCM";

    @Override
    protected String[] getSenderIds(Context context) {
        return new String[] { GCMUtil.getGCMSenderId() };
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        GCMUtil.onDeviceRegistered(context, regId);
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        Log.d(TAG, "Unregistered: " + regId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        GCMUtil.generateNotification(context, intent);
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.e(TAG, "Error: " + errorId);
    }
}
