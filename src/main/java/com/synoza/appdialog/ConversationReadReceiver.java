/*
 * Handles the Read action of a conversation notification. The notification is removed at once,
 * before any network work. The read is then reported on a new thread, and goAsync keeps the
 * broadcast alive until that call returns.
 */
package com.synoza.appdialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import com.synoza.util.ServerXMLInfo;

/**
 * Removes a conversation notification and tells the server's conversationReadHandler, off the main
 * thread, that the conversation was read.
 */
public class ConversationReadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        final String conversation = intent.getStringExtra("conversation_id");
        if (conversation == null) {
            return;
        }
        // The conversation id doubles as the notification id, so conversation "42" cancels
        // notification 42.
        NotificationManagerCompat.from(context).cancel(Integer.parseInt(conversation));
        final PendingResult pendingResult = goAsync();
        new Thread(new Runnable() {
            public void run() {
                ConversationCheckTask.callHandler(context, ServerXMLInfo::getConversationReadHandler, conversation, null);
                pendingResult.finish();
            }
        }).start();
    }
}
