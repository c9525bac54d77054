/*
 * Tests NotificationHandler's reminder scheduling against a test WorkManager whose synchronous
 * executor runs work on the calling thread. Once the TestDriver marks a delay as met, the
 * notification is therefore already posted. Each test initializes WorkManager again, and
 * afterwards closes its database and clears the delegate, so no state leaks into the next test.
 * Work is looked up by the tag passed when scheduling.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.synoza.util.Config;
import com.synoza.util.NotificationHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Reminders through WorkManager, driven by work-testing's test driver.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private final AppdialogApplication app = (AppdialogApplication) RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    private TestDriver driver;

    @Before
    public void initWorkManager() {
        // Must run before any scheduling; it replaces the instance set up in
        // AppdialogApplication.onCreate, so NotificationHandler's getInstance() reaches the test
        // instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        driver = WorkManagerTestInitHelper.getTestDriver(app);
    }

    @After
    public void undoWorkManager() {
        WorkManagerTestInitHelper.closeWorkDatabase();
        // Clearing the delegate lets the next test's initialization install a fresh instance
        // instead of reusing this one.
        WorkManagerImpl.setDelegate(null);
    }

    private static Data reminder(String title, long id) {
        // EXTRA_ID becomes the notification id: id 7 is posted as notification 7, as asserted
        // below.
        return new Data.Builder().putString(Config.EXTRA_TITLE, title).putString(Config.EXTRA_TEXT, "Bring your books")
                .putString(Config.EXTRA_LANDINGPAGE, "reminder.html").putLong(Config.EXTRA_ID, id).build();
    }

    private WorkInfo work(String tag) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosByTag(tag).get();
        // Each tag must name exactly one work item, which also shows that scheduling did not add a
        // duplicate.
        assertEquals(1, infos.size());
        return infos.get(0);
    }

    @Test
    public void reminderPostsItsDataAfterTheDelayUnlessCancelled() throws Exception {
        NotificationHandler.scheduleReminder(TimeUnit.HOURS.toMillis(1), reminder("School", 7), "school");
        NotificationHandler.scheduleReminder(TimeUnit.HOURS.toMillis(1), reminder("Sports", 8), "sports");
        // Nothing is posted before the one-hour delay, since the driver has not yet marked it as
        // met.
        assertNull(notifications.getNotification(7));

        // Marking only the school work's delay as met runs it synchronously, so its notification
        // is present on the next line.
        driver.setInitialDelayMet(work("school").getId());
        Notification posted = notifications.getNotification(7);
        assertEquals("School", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bring your books", posted.extras.getString(Notification.EXTRA_TEXT));
        // The content intent carries EXTRA_LANDINGPAGE as BUNDLE_LANDINGPAGE, the extra that
        // WebViewActivity loads.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals("reminder.html", tap.getStringExtra(Config.BUNDLE_LANDINGPAGE));

        // Cancelling by tag before the delay ends leaves the work CANCELLED, and notification 8 is
        // never posted.
        NotificationHandler.cancelReminder("sports");
        assertEquals(WorkInfo.State.CANCELLED, work("sports").getState());
        assertNull(notifications.getNotification(8));
    }

    @Test
    public void dailyReminderCarriesItsDataTagAndDelay() throws Exception {
        NotificationHandler.scheduleDailyReminder(TimeUnit.HOURS.toMillis(2), reminder("Homework", 9), "daily");
        WorkInfo daily = work("daily");
        // A daily reminder has a one-day repeat interval, with the given two hours as the delay
        // before its first run.
        assertEquals(TimeUnit.DAYS.toMillis(1), daily.getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(TimeUnit.HOURS.toMillis(2), daily.getInitialDelayMillis());

        // Both the initial delay and the period delay are marked as met, so the periodic work runs
        // once here.
        driver.setInitialDelayMet(daily.getId());
        driver.setPeriodDelayMet(daily.getId());
        assertEquals("Homework", notifications.getNotification(9).extras.getString(Notification.EXTRA_TITLE));

        // Cancelling the periodic work by tag stops later runs and leaves it CANCELLED.
        NotificationHandler.cancelReminder("daily");
        assertEquals(WorkInfo.State.CANCELLED, work("daily").getState());
    }
}
