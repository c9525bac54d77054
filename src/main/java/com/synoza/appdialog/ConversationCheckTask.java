/*
 * Runs on a worker thread to ask the server whether an incoming conversation message should become
 * a notification. It also holds the shared callHandler that the read and reply receivers use. init
 * must run before run, since run reads the handler, context and conversation set there.
 * callHandler reads info.xml for the handler name and server address, posts a form to the
 * servercall action and returns the gcm element of the XML answer.
 */
package com.synoza.appdialog;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.synoza.util.Config;
import com.synoza.util.GenConfig;
import com.synoza.util.JSONParser;
import com.synoza.util.OperationFileHelper;
import com.synoza.util.ServerXMLInfo;

import java.util.HashMap;
import java.util.function.Function;

/**
 * Asks the server's conversationCheckHandler whether a conversation wants a notification, and
 * tells the handler: Config.SUCCESSES for yes, Config.ERROR for no or a failed call.
 */
public class ConversationCheckTask implements Runnable {

    private static final String LOG_TAG = ConversationCheckTask.class.getSimpleName();

    private Handler handler;
    private Context context;
    private String conversation;

    public void init(Handler handler, Context context, String conversation) {
        this.handler = handler;
        this.context = context;
        this.conversation = conversation;
    }

    @Override
    public void run() {
        String answer = callHandler(context, ServerXMLInfo::getConversationCheckHandler, conversation, null);
        // Only the exact answer "notify" counts as yes; null from a missing handler or a failed
        // call, or any other text, sends ERROR.
        handler.sendEmptyMessage("notify".equals(answer) ? Config.SUCCESSES : Config.ERROR);
    }

    /**
     * Calls the conversation handler that info.xml names, through the server's servercall action,
     * with the conversation and, for a reply, its text. Returns the answer's gcm element, or null
     * when info.xml names no such handler or the call fails.
     */
    static String callHandler(Context context, Function<ServerXMLInfo, String> handlerName, String conversation, String message) {
        ServerXMLInfo serverInfos = ServerXMLInfo.read(context, new OperationFileHelper(context).getFileFolder());
        // A null from read or from the chosen getter ends the call below before any request, so a
        // setup without that handler causes no network traffic.
        String handler = serverInfos != null ? handlerName.apply(serverInfos) : null;
        if (handler == null) {
            return null;
        }
        // Starts from the compiled-in address; info.xml overrides it only when all four of its
        // parts are non-empty, never part by part.
        String serverUrl = GenConfig.SERVER_PROTOCOL + GenConfig.SERVER_NAME + GenConfig.SERVER_PATH + GenConfig.SERVER_FILE;
        if (!TextUtils.isEmpty(serverInfos.getServerProtocol()) && !TextUtils.isEmpty(serverInfos.getServerName())
                && !TextUtils.isEmpty(serverInfos.getServerPath()) && !TextUtils.isEmpty(serverInfos.getServerFile())) {
            serverUrl = serverInfos.getServerProtocol() + serverInfos.getServerName() + serverInfos.getServerPath() + serverInfos.getServerFile();
        }

        HashMap<String, String> params = new HashMap<>();
        params.put(Config.PARAM_FILE_NAME, handler);
        params.put(Config.PARAM_DIRECT_REPLY_CONVERSATION, conversation);
        // message is null for check and read calls; JSONParser skips null values, so the field is
        // then left out of the form rather than sent empty.
        params.put(Config.PARAM_DIRECT_REPLY_MESSAGE, message);
        params.put(Config.PARAM_APP, GenConfig.APP_ID);
        params.put(Config.PARAM_UUID, serverInfos.getUuid());
        try {
            // The action selector goes in the URL's query string, while the params travel in the
            // POST body.
            String response = new JSONParser().makeHttpRequest(serverUrl + "?" + Config.PARAM_ACTION + "=" + Config.PARAM_ACTION_SERVERCALL, "POST", params);
            ServerXMLInfo serverResponse = Config.getServerResponse(response);
            return serverResponse != null ? serverResponse.getFCMResponse() : null;
        } catch (Exception e) {
            Log.w(LOG_TAG, "The call to the conversation handler failed", e);
            return null;
        }
    }
}
