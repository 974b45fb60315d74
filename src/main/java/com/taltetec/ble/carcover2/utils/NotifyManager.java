/*
 * Opens the settings screen where the user can allow this app's notifications, and posts
 * high-importance notifications that show the alarm icon and clear when tapped. Both helpers
 * branch on the API level, because notification channels and the per-app notification settings
 * screen exist only from Android O on.
 */
package com.taltetec.ble.carcover2.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.taltetec.ble.carcover2.R;

/**
 * 通知工具
 */
public class NotifyManager {

    /**
     * Opens this app's notification settings, or its details where the platform has none.
     */
    public static void requestNotifyPermission(Context context) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null));
        }
        context.startActivity(intent);
    }

    /**
     * Posts under id, replacing an earlier notification with that id. The channel is named
     * after the sender's class.
     */
    public static void sendNotify(Context context, Class<?> sender, String title, String content, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Senders of the same class share one channel, whose id is the class's simple name.
        String channelId = sender.getSimpleName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel id that already exists does not duplicate it, so this can run on
            // every send.
            manager.createNotificationChannel(new NotificationChannel(channelId,
                    context.getString(R.string.alarm), NotificationManager.IMPORTANCE_HIGH));
        }
        // No content intent is set, so a tap only dismisses the notification through auto-cancel.
        manager.notify(id, new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.ic_alarm_ed)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .build());
    }
}
