/*
 * Build-time constants for one app build: the default backend address parts, the app id sent as
 * the app parameter, identity and landing page names, and an upload size limit.
 */
package com.synoza.util;

public class GenConfig {

    /**
     * FcmRegisterManager joins this with SERVER_NAME, SERVER_PATH and SERVER_FILE in that order
     * when the stored server info is incomplete. No separators are added, since the protocol
     * carries "://" and the path has both slashes.
     */
    public static final String SERVER_PROTOCOL = "https://";
    public static final String SERVER_NAME = "sync.backend.example";
    public static final String SERVER_FILE = "app.php";
    public static final String SERVER_PATH = "/app/";
    public static final String SOCKET_SERVER_URL = "https://io.backend.example";
    public static final String SOCKET_SERVER_PATH = "/chat";
    public static final String APP_ID = "schoolcalendar";
    public static final String APP_ENV = "PROD";
    public static final String APP_BUILD = "58";
    public static final String APP_NAME = "Schulferien";
    public static final String APP_FOLDER_NAME = "de.appdialog.schoolcalendar";
    public static final String APP_PUSH_LANDING = "schoolcalendar-app-news.html";
    public static final String APP_VERSION = "1";
    public static final String OFFLINE_PAGE = "force-sync.html";
    public static final String IAB_KEY = "";
    public static final String APP_GCM_PROJECT = "YOUR_GCM_PROJECT_ID";
    /**
     * 5 * 1024 * 1024 is 5,242,880 bytes.
     */
    public static final long MAX_UPLOAD_SIZE = 5 * 1024 * 1024; // 5MB
    public static final String EXTERNAL_SERVERCALL_STRATEGY = "deny";

}
