/*
 * Keeps the scheduled notifications as one JSON array string under "scheduledNotifications" in the
 * activity preferences, and keeps one exact wake-up alarm aimed at AlarmReceiver for the earliest
 * stored time. Each entry holds id, title, text, landingPage and a datetime string in the
 * yyyyMMddHHmmss pattern. Adding an entry inserts it, or replaces the one with the same id, and
 * drops other entries already past. The receivers call getAndRemoveDueNotifications to take the
 * entries whose time has come, then reschedule to arm the alarm for the next one. Every method
 * reads the whole array, changes it and writes it back, so that string is the only state shared
 * between calls.
 */
package com.synoza.appdialog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.synoza.util.Config;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmHelper {

    /**
     * Used to reach the preferences and the alarm service, and to address the receiver intent.
     */
    private Context context;

    public AlarmHelper(Context c) {
        this.context = c;
    }

    public void addOrUpdateScheduledNotification(
            String id,
            String title,
            String text,
            String landingPage,
            String datetime,
            String frequency
    ) {
        SharedPreferences sharedPreferences = Config.getActivityPreferences(context);
        String scheduledNotificationsJSONString = sharedPreferences.getString("scheduledNotifications", "[]");
        try {

            JSONArray scheduledNotificationsJSON = new JSONArray(scheduledNotificationsJSONString);
            // Uses the same fixed-width pattern as the stored datetimes, running from year down to
            // second. Because of that, plain string compareTo orders these values the same way as
            // the times they stand for, and both the pruning and the earliest-time search depend
            // on it. A datetime stored in any other format would compare wrongly.
            String timeStampNow = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
            String earliestExecutionDateString = null;
            boolean found = false;
            // Walks backwards so that remove(i) only shifts entries already visited. With three
            // entries, removing index 2 leaves indexes 0 and 1 where the loop still expects them.
            for (int i = scheduledNotificationsJSON.length() - 1; i >= 0; i--) {
                JSONObject scheduledNotification = scheduledNotificationsJSON.getJSONObject(i);
                String scheduledNotificationStringId = scheduledNotification.getString("id");
                // Every entry with this id is overwritten in place. It is kept even when its own
                // time has passed, and it still competes for the earliest time below.
                if (scheduledNotificationStringId.equals(id)) {
                    scheduledNotification.put("id", id);
                    scheduledNotification.put("title", title);
                    scheduledNotification.put("text", text);
                    scheduledNotification.put("landingPage", landingPage);
                    scheduledNotification.put("datetime", datetime);
                    found = true;
                } else {
                    // Other scheduled notifications whose time has already passed are deleted
                    final String scheduledNotificationStringDatetime = scheduledNotification.getString("datetime");
                    // Only entries strictly before the current second are dropped. An entry equal
                    // to now is kept and can set the alarm.
                    if (scheduledNotificationStringDatetime.compareTo(timeStampNow) < 0) {
                        scheduledNotificationsJSON.remove(i);
                        // A deleted entry is not taken as the earliest time.
                        continue;
                    }
                }
                // Remember the earliest scheduled timestamp for setting the alarm manager
                if (earliestExecutionDateString == null || scheduledNotification.getString("datetime").compareTo(earliestExecutionDateString) < 0) {
                    earliestExecutionDateString = scheduledNotification.getString("datetime");
                }
            }
            // Upsert scheduled notification in shared preferences
            if (!found) {
                // A new id is appended to the end, and its datetime also competes for the earliest
                // time.
                JSONObject scheduledNotification = new JSONObject();
                scheduledNotification.put("id", id);
                scheduledNotification.put("title", title);
                scheduledNotification.put("text", text);
                scheduledNotification.put("landingPage", landingPage);
                scheduledNotification.put("datetime", datetime);
                scheduledNotificationsJSON.put(scheduledNotification);
                if (earliestExecutionDateString == null || datetime.compareTo(earliestExecutionDateString) < 0) {
                    earliestExecutionDateString = datetime;
                }
            }
            // The whole array replaces the stored string. apply() writes asynchronously, but later
            // reads through the same preferences object see the new value.
            SharedPreferences.Editor spe = sharedPreferences.edit();
            spe.putString("scheduledNotifications", scheduledNotificationsJSON.toString());
            spe.apply();

            if (earliestExecutionDateString != null) {
                Intent intent = new Intent(this.context, AlarmReceiver.class);
                // Request code 0 and the same receiver intent give the same PendingIntent on every
                // call. AlarmManager therefore replaces any alarm set earlier, and only one alarm
                // is pending, at the earliest stored time.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
                // Parses in the device's default time zone, so stored datetimes are read as local
                // time.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                Date date;
                try {
                    date = sdf.parse(earliestExecutionDateString);
                } catch (ParseException e) {
                    // The list has already been saved at this point. On a parse failure only the
                    // alarm update is skipped, and any earlier alarm stays as it was.
                    Log.v("Exception", e.getLocalizedMessage());
                    return;
                }

                // From API 23, setExactAndAllowWhileIdle lets the alarm fire during Doze idle. A
                // time already in the past fires at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent);
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent);
                }
            }
        } catch (JSONException f) {
            // Malformed stored JSON, or an entry without "id" or "datetime", reaches the caller as
            // an unchecked exception.
            throw new RuntimeException(f);
        }

    }

    /**
     * Returns every entry whose datetime is at or before the current second and stores back only
     * the later ones. An entry equal to now counts as due.
     */
    public JSONArray getAndRemoveDueNotifications() {
        SharedPreferences sharedPreferences = Config.getActivityPreferences(context);
        String scheduledNotificationsJSONString = sharedPreferences.getString("scheduledNotifications", "[]");
        try {
            JSONArray scheduledNotificationsJSON = new JSONArray(scheduledNotificationsJSONString);
            // Parsing the same string twice gives two independent arrays with the same indexes.
            // Each index is removed from exactly one of them, so every entry ends up either
            // returned or kept.
            JSONArray remainingNotificationsJSON = new JSONArray(scheduledNotificationsJSONString);
            String timeStampNow = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
            // Split into due notifications (returned) and future ones (kept in preferences)
            for (int i = scheduledNotificationsJSON.length() - 1; i >= 0; i--) {
                final String scheduledNotificationStringDatetime = scheduledNotificationsJSON.getJSONObject(i).getString("datetime");
                if (scheduledNotificationStringDatetime.compareTo(timeStampNow) > 0) {
                    scheduledNotificationsJSON.remove(i);
                } else {
                    remainingNotificationsJSON.remove(i);
                }
            }
            // Due entries are gone from storage once this returns, so a second call does not
            // return them again.
            SharedPreferences.Editor spe = sharedPreferences.edit();
            spe.putString("scheduledNotifications", remainingNotificationsJSON.toString());
            spe.apply();
            return scheduledNotificationsJSON;
        } catch (JSONException f) {
            throw new RuntimeException(f);
        }
    }

    /**
     * Re-arms the alarm for the smallest datetime of all stored entries, without dropping past
     * ones. With an empty list no alarm is set.
     */
    public void reschedule() {
        SharedPreferences sharedPreferences = Config.getActivityPreferences(context);
        String scheduledNotificationsJSONString = sharedPreferences.getString("scheduledNotifications", "[]");
        try {
            JSONArray scheduledNotificationsJSON = new JSONArray(scheduledNotificationsJSONString);
            String earliestExecutionDateString = null;
            for (int i = scheduledNotificationsJSON.length() - 1; i >= 0; i--) {
                JSONObject scheduledNotification = scheduledNotificationsJSON.getJSONObject(i);
                // Remember the earliest scheduled timestamp for setting the alarm manager
                if (earliestExecutionDateString == null || scheduledNotification.getString("datetime").compareTo(earliestExecutionDateString) < 0) {
                    earliestExecutionDateString = scheduledNotification.getString("datetime");
                }
            }
            // The steps below match those in addOrUpdateScheduledNotification, including the
            // shared PendingIntent that replaces any pending alarm.
            if (earliestExecutionDateString != null) {
                Intent intent = new Intent(this.context, AlarmReceiver.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                Date date;
                try {
                    date = sdf.parse(earliestExecutionDateString);
                } catch (ParseException e) {
                    Log.v("Exception", e.getLocalizedMessage());
                    return;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent);
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent);
                }
            }
        } catch (JSONException f) {
            throw new RuntimeException(f);
        }

    }

    /**
     * Deletes every entry with this id and leaves the alarm as it is. If that entry was the
     * earliest, the alarm still fires, and the receiver then shows only what is due and re-arms
     * for the rest.
     */
    public void removeNotification(String id) {
        SharedPreferences sharedPreferences = Config.getActivityPreferences(context);
        String scheduledNotificationsJSONString = sharedPreferences.getString("scheduledNotifications", "[]");
        try {
            JSONArray scheduledNotificationsJSON = new JSONArray(scheduledNotificationsJSONString);
            for (int i = scheduledNotificationsJSON.length() - 1; i >= 0; i--) {
                String scheduledNotificationStringId = scheduledNotificationsJSON.getJSONObject(i).getString("id");
                if (scheduledNotificationStringId.equals(id)) {
                    scheduledNotificationsJSON.remove(i);
                }
            }
            SharedPreferences.Editor spe = sharedPreferences.edit();
            spe.putString("scheduledNotifications", scheduledNotificationsJSON.toString());
            spe.apply();
        } catch (JSONException f) {
            throw new RuntimeException(f);
        }
    }
}
