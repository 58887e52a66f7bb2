/*
 * Turns each received broadcast's "title" and "body" extras into one notification that opens
 * MainActivity when tapped. onReceive reads the extras and passes them to
 * sendNotificationToDevice, which builds the notification with a channel id on Android O and later
 * and without one on older versions. Both paths post under id 0, so a new message replaces the
 * previous one instead of stacking.
 */
package de.selveria.yfuapp.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

import de.selveria.yfuapp.MainActivity;
import de.selveria.yfuapp.R;

public class FirebaseDataReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("onReceive", "new Message Received");

        // A missing extra yields null, which is passed on unchanged as the title or text.
        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");

        // The body goes first because the method takes the text before the title.
        sendNotificationToDevice(body, title, context);
    }

    public void sendNotificationToDevice(String notificationText, String notificationTitle, Context context) {
        PendingIntent intent;
        NotificationCompat.Builder notificationBuilder;
        // On API 26 and above the builder is given the channel "messageChannel". Older versions
        // use the channel-less constructor, and only this newer branch sets the badge number to 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse the same
            // PendingIntent, updating it rather than creating another.
            intent = PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder = new NotificationCompat.Builder(context, "messageChannel")
                            .setSmallIcon(R.drawable.yfu_icon_notification)
                            .setContentTitle(notificationTitle)
                            .setContentText(notificationText)
                            .setContentIntent(intent)
                            .setAutoCancel(true)
                            .setGroup("group_key_messages")
                            .setGroupSummary(true)
                            .setNumber(1);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


            notificationManager.notify(0, notificationBuilder.build());

        } else {

            intent = PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.yfu_icon_notification)
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationText)
                    .setContentIntent(intent)
                    .setAutoCancel(true)
                    .setGroup("group_key_messages")
                    .setGroupSummary(true);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


            notificationManager.notify(0, notificationBuilder.build());
        }
    }
}
