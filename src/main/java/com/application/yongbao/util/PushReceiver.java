/*
 * Turns an incoming broadcast's title, message and url extras into a system notification, with
 * fixed defaults for any extra that is missing. Tapping the notification clears the task and
 * starts MainActivity, passing the url as "notificationUrl" (an empty string if none was sent).
 */
package com.application.yongbao.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.application.yongbao.BuildConfig;
import com.application.yongbao.MainActivity;

import me.pushy.sdk.Pushy;

public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String title = "jwb";
        String message = "No Message!";
        String url = "";
        Intent notifyIntent;
        NotificationCompat.Builder builder;
        NotificationManager notificationManager;

        if(intent.getStringExtra("title") != null) {
            title = intent.getStringExtra("title");
        }

        if(intent.getStringExtra("message") != null) {
            message = intent.getStringExtra("message");
        }

        if(intent.getStringExtra("url") != null) {
            url = intent.getStringExtra("url");
        }

        notifyIntent = new Intent(context, MainActivity.class);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        notifyIntent.putExtra("notificationUrl", url);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, whose extras are replaced by those of the latest broadcast.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Prepare the notification
        builder = new NotificationCompat.Builder(context, BuildConfig.APPLICATION_ID)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSmallIcon(context.getResources().getIdentifier("ic_launcher_" + BuildConfig.FLAVOR, "mipmap", BuildConfig.APPLICATION_ID))
                // Set notification title
                .setContentTitle(title)
                // Set notification text
                .setContentText(message)
                // Set notification click action
                .setContentIntent(contentIntent);

        // Set notification channel
        Pushy.setNotificationChannel(builder, context);

        // Get an instance of the Notification Manager service
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Build the notification and issue it to the notification manager
        notificationManager.notify((int) (Math.random() * 100000), builder.build());

    }
}
