/*
 * Posts and cancels the app's notifications on a single channel, with a tap opening the given
 * intent.
 */
package com.selrinia.access.ui.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.selrinia.access.R;

public final class Notifications {

    /** The "sign in again" notification. */
    public static final int ID_SIGN_IN = 1;
    private static final String CHANNEL_ID = "selrinia";

    private Notifications() {
    }

    public static void show(Context context, int id, String title, String text, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on. Creating the channel again with the same id
        // on each call does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The notification id is also the request code, and FLAG_UPDATE_CURRENT makes a later show
        // with the same id replace the extras of the earlier pending intent. FLAG_IMMUTABLE marks
        // the intent as not changeable by whoever fires it.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Posting with an existing id replaces that notification. Auto-cancel removes it once
        // tapped.
        manager.notify(id, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build());
    }

    public static void hide(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Does nothing if no notification with this id is showing.
        manager.cancel(id);
    }
}
