/*
 * Schedules local notifications through WorkManager and posts them when the work runs.
 * scheduleReminder enqueues a single run after a delay, and scheduleDailyReminder enqueues a run
 * that repeats each day after its first delay. Both tag the work so that cancelReminder can drop
 * every request with that tag. When a run fires, doWork reads title, text, landing page and id
 * from the input data and posts a notification that opens WebViewActivity when tapped.
 */
package com.synoza.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.synoza.appdialog.R;
import com.synoza.appdialog.WebViewActivity;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class NotificationHandler extends Worker {

    public NotificationHandler(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * duration is the delay in milliseconds. The same Data reaches doWork, so it should carry the
     * Config.EXTRA_* keys, with the id stored as a long.
     */
    public static void scheduleReminder(long duration, Data data, String tag) {
        OneTimeWorkRequest notificationWork = new OneTimeWorkRequest.Builder(NotificationHandler.class)
                .setInitialDelay(duration, TimeUnit.MILLISECONDS)
                .addTag(tag)
                .setInputData(data)
                .build();

        WorkManager instance = WorkManager.getInstance();
        instance.enqueue(notificationWork);
    }

    public static void scheduleDailyReminder(long duration, Data data, String tag) {
        // Repeats every day until cancelled and reuses the same input data, so each run posts
        // under the same id and replaces the previous day's notification.
        PeriodicWorkRequest notificationWork = new PeriodicWorkRequest.Builder(NotificationHandler.class, 1, TimeUnit.DAYS)
                .setInitialDelay(duration, TimeUnit.MILLISECONDS)
                .addTag(tag)
                .setInputData(data)
                .build();

        WorkManager.getInstance().enqueue(notificationWork);
    }

    public static void cancelReminder(String tag) {
        WorkManager instance = WorkManager.getInstance();
        // Cancels every one-time and periodic request that carries the tag, not just the latest
        // one.
        instance.cancelAllWorkByTag(tag);
    }

    @NonNull
    @Override
    public Result doWork() {
        String title = getInputData().getString(Config.EXTRA_TITLE);
        String text = getInputData().getString(Config.EXTRA_TEXT);
        String landingPage = getInputData().getString(Config.EXTRA_LANDINGPAGE);
        // A missing id reads as 0, and a long outside the int range is truncated by the cast.
        int id = (int) getInputData().getLong(Config.EXTRA_ID, 0);

        sendNotification(title, text, landingPage, id);
        // Always reports success, so WorkManager never retries a run.
        return Result.success();
    }

    private void sendNotification(String title, String text, String landingPage, int id) {
        Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("id", id);
        intent.putExtra(Config.BUNDLE_LANDINGPAGE, landingPage);
        intent.putExtra(Config.BUNDLE_LANDINGPAGE_FG, landingPage);

        // The mask keeps the low 28 bits of the clock, giving a non-negative int that changes
        // every millisecond. Distinct request codes stop FLAG_UPDATE_CURRENT from overwriting the
        // landing page held by an earlier notification's intent.
        int requestcode = (int) (System.currentTimeMillis() & 0xfffffff);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        getApplicationContext(), requestcode, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26, and creating the existing channel again on each run is
        // allowed. The builder below must use the same "default" id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("default","Default", NotificationManager.IMPORTANCE_DEFAULT);
            Objects.requireNonNull(notificationManager).createNotificationChannel(channel);
        }

        // getIdentifier returns 0 when the app has no noti_icon mipmap, and in that case the
        // standard icon is used.
        int dedicatedIcon = getApplicationContext().getResources().getIdentifier("noti_icon","mipmap",
                getApplicationContext().getPackageName());
        int standardIcon = R.mipmap.icon;

        NotificationCompat.Builder notification =
                new NotificationCompat.Builder(getApplicationContext(), "default")
                        .setContentTitle(title)
                        .setContentText(text)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(dedicatedIcon > 0 ? dedicatedIcon : standardIcon)
                        .setAutoCancel(true);
        notification.setColor(getApplicationContext().getResources().getColor(R.color.gray_dark));

        if (notificationManager != null) {
            // Posting with an id that is already shown replaces that notification instead of
            // adding a second one.
            notificationManager.notify(id, notification.build());
        }
    }
}
