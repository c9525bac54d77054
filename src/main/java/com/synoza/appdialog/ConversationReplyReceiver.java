/*
 * Reads the typed reply from the RemoteInput results, then calls the reply handler on a worker
 * thread. The notification is updated according to the answer, and goAsync holds the broadcast
 * open until that thread calls finish.
 */
package com.synoza.appdialog;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.RemoteInput;

import com.synoza.appdialog.fcm.AppFcmListenerService;
import com.synoza.util.ServerXMLInfo;

/**
 * Takes the reply typed into a conversation notification and sends it to the server's
 * conversationReplyHandler off the main thread. On success the notification goes; otherwise it is
 * posted again, which ends its sending state, so the reply can be tried again.
 */
public class ConversationReplyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        final String conversation = intent.getStringExtra("conversation_id");
        if (results == null || conversation == null) {
            return;
        }
        // String.valueOf never yields null, so callHandler always gets a message string and the
        // message field is always present in the form.
        final String reply = String.valueOf(results.getCharSequence(AppFcmListenerService.KEY_TEXT_REPLY));
        final PendingResult pendingResult = goAsync();
        new Thread(new Runnable() {
            public void run() {
                String answer = ConversationCheckTask.callHandler(context, ServerXMLInfo::getConversationReplyHandler, conversation, reply);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Notification ids are conversation ids, as for the Read action: conversation "42"
                // maps to notification 42.
                int notifyID = Integer.parseInt(conversation);
                // Only the exact answer "success" removes the notification; null or any other
                // answer keeps it.
                if ("success".equals(answer)) {
                    notificationManager.cancel(notifyID);
                } else {
                    // getActiveNotifications lists only this app's notifications; if the user has
                    // already dismissed this one, nothing matches and nothing is reposted.
                    for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
                        if (notification.getId() == notifyID) {
                            notificationManager.notify(notifyID, notification.getNotification());
                        }
                    }
                }
                // Must be reached on every path, or the system keeps the broadcast pending until
                // its timeout. callHandler catches its own request failures, so this line is
                // reached.
                pendingResult.finish();
            }
        }).start();
    }
}
