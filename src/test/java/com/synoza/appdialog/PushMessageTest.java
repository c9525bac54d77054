/*
 * Drives AppFcmListenerService with hand-built RemoteMessages under Robolectric and checks what
 * the user would see. That covers posted notifications, the activity a tap starts, alerts, toasts,
 * and script runs or page loads in a live WebViewActivity. inBackground empties the process list
 * so messages take the background path. Conversation tests start the backend stub with handler
 * entries and wait for the worker thread's check. They then fire the Read and Reply actions and
 * check that both reach the server.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;

import backend.AppServerStub;

import com.google.firebase.messaging.RemoteMessage;
import com.synoza.appdialog.fcm.AppFcmListenerService;
import com.synoza.util.ServerXMLInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * Push messages and conversation notifications, with their Reply and Read actions.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    /**
     * XML entries for the three conversation handlers, each naming the matching handler on the
     * stub, so callHandler finds a handler and makes real requests.
     */
    private static final String HANDLERS = "<conversationCheckHandler>" + AppServerStub.CHECK_HANDLER + "</conversationCheckHandler>"
            + "<conversationReadHandler>" + AppServerStub.READ_HANDLER + "</conversationReadHandler>"
            + "<conversationReplyHandler>" + AppServerStub.REPLY_HANDLER + "</conversationReplyHandler>";

    private final AppdialogApplication app = (AppdialogApplication) RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    /**
     * Started only by the conversation tests and null in the others, hence the null check in
     * stopBackend.
     */
    private AppServerStub backend;
    // The check handler holds the service weakly; the test keeps it, as the host keeps a running service.
    private AppFcmListenerService service;

    @After
    public void stopBackend() {
        if (backend != null) {
            backend.stop();
        }
    }

    private static RemoteMessage.Builder message(String title, String text) {
        // A data-only message carrying title and message keys; each test adds further keys to
        // choose the path it exercises.
        return new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("title", title).addData("message", text);
    }

    private void receive(RemoteMessage.Builder message) {
        service = Robolectric.buildService(AppFcmListenerService.class).create().get();
        service.onMessageReceived(message.build());
        // Runs any work posted to the main thread, so toasts, dialogs and notifications are
        // visible to the assertions right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void inBackground() {
        // An empty list of running processes makes the app count as being in the background.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.emptyList());
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 25 ms, about 5 seconds in all, and idles the main looper each
        // time so work posted from the worker thread runs; the final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private Notification conversationNotification() throws Exception {
        backend = TestBackend.start(app, HANDLERS);
        inBackground();
        // Conversation 42 with a sender, received in the background, so the server check runs
        // before any notification appears.
        receive(message("Class 5b", "Trip on Monday").addData("conversation", "42").addData("sender", "Anna"));
        // The check runs on a worker thread, so the notification arrives later, under the
        // conversation id as its notification id.
        waitFor(() -> notifications.getNotification(42) != null);
        return notifications.getNotification(42);
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void backgroundMessagePostsNotificationWhoseTapOpensLandingPage() throws Exception {
        inBackground();
        receive(message("Holidays", "Summer starts").addData("landingPage", "news.html").addData("script", "showNews()"));

        // A background message posts exactly one notification with the message's title and text.
        assertEquals(1, notifications.size());
        Notification posted = notifications.getAllNotifications().get(0);
        assertEquals("Holidays", title(posted));
        assertEquals("Summer starts", posted.extras.getString(Notification.EXTRA_TEXT));

        // Sending the content intent starts WebViewActivity with the script as an extra; building
        // that activity from the intent then loads the landing page.
        posted.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals("showNews()", tap.getStringExtra("script"));
        WebView webView = Robolectric.buildActivity(WebViewActivity.class, tap).setup().get().getWebView();
        // The relative page news.html resolves against the DEFAULT_HTML folder.
        assertEquals("file:///android_asset/app/news.html", shadowOf(webView).getLastLoadedUrl());

        // A message carrying notification keys and a collapse key is posted under the fixed id
        // notifyID_1 rather than a new id.
        receive(new RemoteMessage.Builder("sender@fcm.googleapis.com").setCollapseKey("news")
                .addData("gcm.n.e", "1").addData("gcm.n.title", "Update").addData("gcm.n.body", "New dates"));
        assertEquals("Update", title(notifications.getNotification(AppFcmListenerService.notifyID_1)));

        // A topic message is posted as a second notification instead of replacing the first.
        receive(message("Topic", "For all").addData("from", "/topics/news"));
        assertEquals(2, notifications.size());

        // Without a sender, conversation 9 still ends up as notification 9 showing the message
        // text.
        receive(message("Class 5b", "No sender").addData("conversation", "9"));
        assertEquals("No sender", notifications.getNotification(9).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void foregroundMessageRunsScriptLoadsPageAndShowsAlertToastOrNotification() {
        // No inBackground call here, so with this activity registered, messages take the
        // foreground path and can reach the page.
        WebView webView = Robolectric.buildActivity(WebViewActivity.class).setup().get().getWebView();

        // The FG keys win over the plain ones: fg() runs instead of bg(), and fg.html loads. With
        // no alert key, a dialog shows the message and nothing is posted.
        receive(message("Holidays", "Summer starts").addData("scriptFG", "fg()").addData("script", "bg()").addData("landingPageFG", "fg.html"));
        assertEquals("fg()", shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals("file:///android_asset/app/fg.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals("Summer starts", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(0, notifications.size());

        receive(message("Holidays", "Autumn starts").addData("alert", "toast"));
        // alert=toast shows the title and the message joined by a newline.
        assertEquals("Holidays\nAutumn starts", ShadowToast.getTextOfLatestToast());

        RemoteMessage.Builder notificationMessage = message("Holidays", "Winter starts")
                .addData("gcm.n.e", "1").addData("gcm.n.title", "Holidays").addData("gcm.n.body", "Winter starts");
        // suppressNotification keeps a notification payload from being posted in the foreground.
        // The builder keeps its keys, so the next message still carries suppressNotification, yet
        // alert=notification posts it anyway.
        receive(notificationMessage.addData("suppressNotification", "true"));
        assertEquals(0, notifications.size());
        receive(notificationMessage.addData("alert", "notification"));
        assertEquals(1, notifications.size());
        // A data-only message with alert=notification is posted too, making two notifications.
        receive(message("Holidays", "Spring starts").addData("alert", "notification"));
        assertEquals(2, notifications.size());

        // In the foreground a conversation follows its alert key: a toast appears and nothing is
        // posted under id 7.
        receive(message("Anna", "Hello").addData("conversation", "7").addData("alert", "toast"));
        assertEquals("Anna\nHello", ShadowToast.getTextOfLatestToast());
        assertNull(notifications.getNotification(7));
        // Without an alert key, a conversation with a sender is posted under its id 8 even in the
        // foreground.
        receive(message("Anna", "Hello").addData("conversation", "8").addData("sender", "Anna"));
        assertEquals("Hello", notifications.getNotification(8).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void conversationCheckedAtServerPostsMessagingNotificationWithReadAndReply() throws Exception {
        Notification posted = conversationNotification();
        // The conversation notification uses MessagingStyle, with the message text and the sender
        // as the first message's person.
        NotificationCompat.MessagingStyle style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(posted);
        assertEquals("Trip on Monday", style.getMessages().get(0).getText());
        assertEquals("Anna", style.getMessages().get(0).getPerson().getName());
        // The action order matters to the tests below: index 0 is Read, and index 1 is Reply with
        // the key_text_reply input.
        assertEquals("Read", posted.actions[0].title);
        assertEquals("Reply", posted.actions[1].title);
        assertEquals("key_text_reply", posted.actions[1].getRemoteInputs()[0].getResultKey());
    }

    @Test
    public void conversationAlreadyReadPostsNone() throws Exception {
        backend = TestBackend.start(app, HANDLERS);
        inBackground();
        // Marks conversation 42 as read on the stub through the real read-handler call, which is
        // the stub's first request.
        assertEquals("success", ConversationCheckTask.callHandler(app, ServerXMLInfo::getConversationReadHandler, "42", null));

        receive(message("Class 5b", "Trip on Monday").addData("conversation", "42").addData("sender", "Anna"));
        // The second request is the check that the message triggers; the sleep and idle give the
        // worker time to post a notification if it was going to.
        waitFor(() -> backend.getRequestCount() == 2);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());
    }

    @Test
    public void replyReachesServerAndRemovesNotification() throws Exception {
        Notification.Action reply = conversationNotification().actions[1];
        Bundle typed = new Bundle();
        typed.putCharSequence("key_text_reply", "See you there");
        Intent fillIn = new Intent();
        // Puts the typed text into the fill-in intent the way the system does when the user sends
        // from the notification; the platform RemoteInput is used because Notification.Action
        // holds platform inputs.
        android.app.RemoteInput.addResultsToIntent(reply.getRemoteInputs(), fillIn, typed);
        // Sends the Reply action's broadcast with the typed text merged in.
        reply.actionIntent.send(app, 0, fillIn);

        // The notification is cancelled only after a "success" answer, so its removal shows that
        // the reply went through.
        waitFor(() -> notifications.getNotification(42) == null);
        assertEquals(Collections.singletonList("See you there"), backend.getReplies("42"));
    }

    @Test
    public void readReachesServerAndRemovesNotification() throws Exception {
        // Read cancels the notification at once, but the server call runs on a thread, so the test
        // waits for the stub to record it.
        conversationNotification().actions[0].actionIntent.send();
        waitFor(() -> backend.isRead("42"));
        assertNull(notifications.getNotification(42));
    }
}
