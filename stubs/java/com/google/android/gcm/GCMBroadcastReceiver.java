/* Stand-in for the GCM client helper library's GCMBroadcastReceiver (not the real library). */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands every GCM intent to the service <package>.GCMIntentService.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent.getAction());
        service.setClassName(context, context.getPackageName() + ".GCMIntentService");
        if (intent.getExtras() != null) {
            service.putExtras(intent.getExtras());
        }
        // Unlike the real receiver, no wake lock is taken before the service starts.
        context.startService(service);
    }
}
