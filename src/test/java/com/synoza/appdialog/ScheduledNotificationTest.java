/*
 * Checks that entries stored through AlarmHelper arm the alarm for the earliest entry that still
 * counts, that firing the alarm posts the due entry and re-arms for the next one, and that a boot
 * broadcast posts missed entries and arms for the rest. Entry times are yyyyMMddHHmmss strings
 * taken relative to the wall clock, so the first test really waits a few seconds. The shadows
 * record what was posted and armed instead of showing or scheduling anything.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Scheduled notifications, fired by the alarm and after a reboot.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduledNotificationTest {

    /**
     * JUnit builds a new instance for each test method, so these fields and the shadows they wrap
     * start fresh in every test.
     */
    private final AppdialogApplication app = (AppdialogApplication) RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final AlarmHelper alarmHelper = new AlarmHelper(app);
    /**
     * The format keeps whole seconds only, so expected trigger times come from parsing the same
     * string and not from the raw clock.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * Multiplying by 1000L keeps the product a long, so large offsets don't overflow int. For
     * example, inSeconds(-120) gives the time two minutes ago, cut to the second.
     */
    private String inSeconds(int seconds) {
        return format.format(new Date(System.currentTimeMillis() + seconds * 1000L));
    }

    /**
     * Assumes an alarm is armed; it reads the earliest one the shadow holds.
     */
    private long armedFor() {
        return alarms.peekNextScheduledAlarm().getTriggerAtMs();
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void alarmPostsDueEntryAndFiresAgainForTheNext() throws Exception {
        // Although this entry is older than the due one added later, the check after the next
        // entry shows the alarm is not armed for it.
        alarmHelper.addOrUpdateScheduledNotification("0", "Past", "Gone", "", inSeconds(-120), null);
        String later = inSeconds(3);
        alarmHelper.addOrUpdateScheduledNotification("2", "Later", "Second", "later.html", later, null);
        assertEquals(format.parse(later).getTime(), armedFor());
        // Shares its time with the later entry and is removed below; the later check for the title
        // "Later" shows it is never posted.
        alarmHelper.addOrUpdateScheduledNotification("3", "Removed", "Never", "", later, null);
        String due = inSeconds(-60);
        alarmHelper.addOrUpdateScheduledNotification("1", "Due", "First", "due.html", due, null);
        alarmHelper.removeNotification("3");
        // The due entry is a minute in the past, so it becomes the earliest entry and the alarm
        // moves back to it.
        assertEquals(format.parse(due).getTime(), armedFor());

        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Delivery runs on the main looper, so it must be idled before the results are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications.size());
        Notification posted = notifications.getNotification(1001);
        assertEquals("Due", title(posted));
        // Sending the tap intent only records the activity start, so the activity is built from
        // that intent to see which page it loads.
        posted.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        WebView webView = Robolectric.buildActivity(WebViewActivity.class, tap).setup().get().getWebView();
        assertEquals("file:///android_asset/app/due.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(format.parse(later).getTime(), armedFor());

        // Waits until the later entry's second has come so that it is due when the alarm fires;
        // Math.max keeps the value at zero or above, because Thread.sleep rejects negative values.
        Thread.sleep(Math.max(0, format.parse(later).getTime() - System.currentTimeMillis()));
        // Clears the earlier post so that the count below covers only what this firing posts.
        app.getSystemService(NotificationManager.class).cancelAll();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications.size());
        assertEquals("Later", title(notifications.getNotification(1001)));
    }

    @Test
    public void bootPostsMissedEntriesAndArmsAlarmForTheRest() throws Exception {
        String future = inSeconds(3600);
        alarmHelper.addOrUpdateScheduledNotification("2", "Exam", "Maths", "", future, null);
        alarmHelper.addOrUpdateScheduledNotification("1", "Trip", "Zoo", "", inSeconds(-60), null);

        // Reaches the boot receivers the manifest declares; the looper is idled so they run.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, notifications.size());
        assertEquals("Missed notification: Trip", title(notifications.getNotification(1001)));
        assertEquals(format.parse(future).getTime(), armedFor());
        // Only the past entry is posted, and no second id is used for the future one.
        assertNull(notifications.getNotification(1002));
    }
}
