// Stand-in for GCM's GCMBroadcastReceiver (outside library gcm.jar; plain stand-in for the push
// service): forwards the C2DM intents it receives (RECEIVE, REGISTRATION) to the app's
// <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context, GCMRegistrar.serviceClassName(context));
        context.startService(service);
    }
}
