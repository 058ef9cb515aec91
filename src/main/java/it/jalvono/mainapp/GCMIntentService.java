/*
 * Entry point for push callbacks from the GCM base service. Each new registration id and each
 * incoming message intent goes straight to GCMUtil, which does all the work.
 */
package it.jalvono.mainapp;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

import it.jalvono.mainapp.util.GCMUtil;

/**
 * Receives the push callbacks and hands registrations and messages to GCMUtil.
 */
public class GCMIntentService extends GCMBaseIntentService {
    @Override
    protected void onRegistered(Context context, String regId) {
        GCMUtil.onDeviceRegistered(context, regId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        GCMUtil.generateNotification(context, intent);
    }
}
