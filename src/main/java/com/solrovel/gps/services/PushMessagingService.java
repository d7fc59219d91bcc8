/*
 * The event_id string is the only link between a message, its pending intent and its notification.
 * Its hash serves as both the request code and the notification ID.
 */
package com.solrovel.gps.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solrovel.gps.activities.LiveMapActivity;

import java.util.Map;

/**
 * A pushed event (data event_id, title, text) becomes a notification that opens the event on the
 * live map.
 */
public class PushMessagingService extends FirebaseMessagingService {

    private static final String CHANNEL_ID = "vehicle_events";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // The same event_id always hashes to the same ID, so a repeated message replaces its
        // earlier notification instead of adding a new one.
        int id = data.get("event_id").hashCode();
        Intent intent = new Intent(this, LiveMapActivity.class).putExtra("event_id", data.get("event_id"));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O. Creating a channel that already exists with this
            // ID does nothing, so it can run on every message.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Vehicle events", NotificationManager.IMPORTANCE_HIGH));
        }
        manager.notify(id, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_map)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("text"))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build());
    }
}
