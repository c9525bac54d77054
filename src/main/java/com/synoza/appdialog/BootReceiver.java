/*
 * On boot completed, takes every entry whose time has passed out of storage and shows each one as
 * a missed notification, with a localized prefix before its title. It then calls reschedule,
 * because the system drops pending alarms on reboot. These notifications have no content intent,
 * so tapping one only dismisses it.
 */
package com.synoza.appdialog;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BootReceiver extends BroadcastReceiver {

    public static final int notifyID_1 = 9011;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast action is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            AlarmHelper alarmHelper = new AlarmHelper(context);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder b;

            String channelId = "default_channel_id";
            String channelDescription = "Reminders";
            AppdialogApplication appContext = (AppdialogApplication) context.getApplicationContext();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel =
                        new NotificationChannel(channelId, channelDescription, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            // Use custom notification icon if found. If not found, use standard "icon".
            int resID = appContext.getResources().getIdentifier("noti_icon", "mipmap", appContext.getPackageName());
            // getIdentifier gives 0 when the resource is missing, so the default icon is used
            // instead.
            int smallIconId = resID > 0 ? resID : R.mipmap.icon;

            JSONArray dueNotifications = alarmHelper.getAndRemoveDueNotifications();
            // Notifications that came due while the device was off are shown as missed
            for (int i = 0; i < dueNotifications.length(); i++) {
                try {
                    JSONObject notification = dueNotifications.getJSONObject(i);

                    // Unlike optString in AlarmReceiver, getString throws when "title" or "text"
                    // is missing, and that error is rethrown unchecked.
                    b = new NotificationCompat.Builder(context, channelId)
                            .setSmallIcon(smallIconId)
                            .setContentTitle(appContext.getResources().getString(R.string.missed_notification) + ": " + notification.getString("title"))
                            .setContentText(notification.getString("text"))
                            .setAutoCancel(true);
                    // Uses the same 1001 + i ids as AlarmReceiver, so a later due notification
                    // with the same id replaces this one.
                    notificationManager.notify(1001 + i, b.build());

                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
            // Runs after the due entries are removed, so the alarm is armed for the earliest entry
            // still pending.
            alarmHelper.reschedule();
        }
    }

}
