/*
 * Stand-in for FirebaseMessagingService (firebase-messaging needs Google Play services and Firebase's servers, which
 * no machine here has). A push reaches the app as an Intent with action MESSAGING_EVENT and the message in
 * EXTRA_MESSAGE, started on the service that the manifest registers for that action; send() builds and starts it.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;

import java.util.List;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String EXTRA_MESSAGE = "com.google.firebase.messaging.EXTRA_MESSAGE";

    /** Starts the app's messaging service with a message holding the data; false when the app registers none. */
    public static boolean send(Context context, Map<String, String> data) {
        Intent intent = new Intent(ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty()) {
            return false;
        }
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        intent.setClassName(context, services.get(0).serviceInfo.name);
        intent.putExtra(EXTRA_MESSAGE, new RemoteMessage(bundle));
        return context.startService(intent) != null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            RemoteMessage message = intent.getParcelableExtra(EXTRA_MESSAGE);
            if (message != null) {
                onMessageReceived(message);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    /**
     * Nothing here calls this, unlike Firebase, which calls it when a new token is issued.
     */
    public void onNewToken(String token) {
    }
}
