/*
 * Runs when the AlarmHelper alarm fires. It removes every due entry from storage and posts one
 * notification for each on the "default_channel_id" channel. Tapping a notification opens
 * WebViewActivity with that entry's landingPage as an extra. It then calls reschedule, which by
 * now only sees entries that are still pending, to arm the next alarm.
 */
package com.synoza.appdialog;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {


        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "default_channel_id";

        AppdialogApplication appContext = (AppdialogApplication) context.getApplicationContext();

        // Use custom notification icon if found. If not found, use standard "icon".
        int resID = appContext.getResources().getIdentifier("noti_icon", "mipmap", appContext.getPackageName());
        // getIdentifier returns 0 when no such resource exists, so the test falls back to the
        // default icon.
        int smallIconId = resID > 0 ? resID : R.mipmap.icon;

        // Create the notification channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "Reminders", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        AlarmHelper alarmHelper = new AlarmHelper(context);
        JSONArray dueNotifications = alarmHelper.getAndRemoveDueNotifications();
        for (int i = 0; i < dueNotifications.length(); i++) {
            try {
                JSONObject notification = dueNotifications.getJSONObject(i);
                Intent resultIntent = new Intent(context, WebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("landingPage", notification.optString("landingPage"));
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's context.
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Intents that differ only in extras count as equal for PendingIntent matching. A
                // distinct action, with the index for entries in the same millisecond, keeps each tap
                // carrying its own landingPage.
                resultIntent.setAction(Long.toString(System.currentTimeMillis()) + "_" + i);
                resultIntent.putExtras(bundle);

                // The mask keeps the low 28 bits of the millisecond clock, so the request code is
                // never negative. For example, 0x123456789 becomes 0x3456789.
                int requestcode = (int) (System.currentTimeMillis() & 0xfffffffL);
                PendingIntent resultPendingIntent = PendingIntent.getActivity(context, requestcode, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(smallIconId)
                        .setContentTitle(notification.optString("title"))
                        .setContentText(notification.optString("text"))
                        .setAutoCancel(true);
                notificationBuilder.setContentIntent(resultPendingIntent);
                // 1001 + i gives each entry in this batch its own id, so none of them replaces
                // another. A later batch that reuses an id replaces the notification still shown
                // under it.
                notificationManager.notify(1001 + i, notificationBuilder.build());
            } catch (JSONException e) {
                // Raised if an element of the returned array is not a JSON object.
                throw new RuntimeException(e);
            }
        }
        // Arms the alarm again for the earliest entry still pending.
        alarmHelper.reschedule();
    }
}
