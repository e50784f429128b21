// Stand-in for GCM's GCMRegistrar (outside library gcm.jar; plain stand-in for the push service).
// register() makes a registration id itself, keeps it in the app's SharedPreferences and starts
// the app's <package>.GCMIntentService with a REGISTRATION intent, which GCMBaseIntentService
// turns into onRegistered(context, regId). unregister() clears it and leads to onUnregistered.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of "
                    + Build.VERSION.SDK_INT + ")");
        }
    }

    /** Throws IllegalStateException unless the manifest declares <package>.GCMIntentService. */
    public static void checkManifest(Context context) {
        // Only the service is checked here; gcm.jar's checkManifest also requires the app's
        // C2D_MESSAGE permission and receivers for the GCM intents.
        String serviceName = serviceClassName(context);
        try {
            context.getPackageManager().getServiceInfo(new ComponentName(context, serviceName), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Service " + serviceName + " is not declared in the manifest");
        }
    }

    /** The stored registration id, or "" when not registered. */
    public static String getRegistrationId(Context context) {
        // This stub keeps the id when the app version changes, while gcm.jar clears it then.
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No sender id given");
        }
        String regId = "APA91b" + UUID.randomUUID().toString().replace("-", "");
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
        startService(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, regId));
    }

    public static void unregister(Context context) {
        String regId = getRegistrationId(context);
        getPreferences(context).edit().remove(PROPERTY_REG_ID).remove(PROPERTY_ON_SERVER).commit();
        startService(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_UNREGISTERED, regId));
    }

    public static boolean isRegisteredOnServer(Context context) {
        // The flag never expires in this stub; gcm.jar treats it as false once its on-server
        // lifespan has passed.
        return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    static String serviceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }

    private static void startService(Context context, Intent intent) {
        intent.setClassName(context, serviceClassName(context));
        context.startService(intent);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
