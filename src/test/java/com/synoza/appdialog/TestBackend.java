/*
 * Links the app's server settings to a server running in this process. Callers own the returned
 * server and stop it when done.
 */
package com.synoza.appdialog;

import android.content.Context;

import backend.AppServerStub;

import com.synoza.util.OperationFileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Starts the backend stand-in on loopback and writes the app's info.xml, pointing at it, into the
 * app's file folder.
 */
final class TestBackend {

    static final String UUID = "device-1";

    static AppServerStub start(Context context, String conversationHandlers) throws IOException {
        // Port 0 lets the system choose a free port. getPort reports it, which is why info.xml is
        // written only after the server has started.
        AppServerStub backend = new AppServerStub(0);
        // conversationHandlers goes in as raw XML, so callers must pass well-formed elements. UUID
        // is the value tests expect the server to record.
        String info = "<info><serverprotocol>http://</serverprotocol><servername>127.0.0.1:" + backend.getPort()
                + "</servername><serverpath>/app/</serverpath><serverfile>app.php</serverfile><uuid>" + UUID + "</uuid>"
                + conversationHandlers + "</info>";
        File folder = new OperationFileHelper(context).getFileFolder();
        // Any earlier info.xml in the folder is overwritten.
        try (FileOutputStream out = new FileOutputStream(new File(folder, "info.xml"))) {
            out.write(info.getBytes(StandardCharsets.UTF_8));
        }
        return backend;
    }
}
